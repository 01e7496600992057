/* Stand-in of the host CI server, not the real one: only what this project calls. */
package jenkins.model;

import hudson.model.Action;
import hudson.model.ModelObject;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import jenkins.model.menu.event.DropdownEvent;
import jenkins.model.menu.event.LinkEvent;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

public interface ModelObjectWithContextMenu extends ModelObject {
    ContextMenu doContextMenu(StaplerRequest2 request, StaplerResponse2 response) throws Exception;

    /** Menu items, answered as JSON. */
    class ContextMenu implements HttpResponse {
        private final JSONArray items = new JSONArray();

        public ContextMenu addAppBarActions(List<Action> actions, StaplerRequest2 request) {
            for (Action action : actions) {
                JSONObject item = new JSONObject();
                item.put("displayName", action.getDisplayName());
                item.put("icon", action.getIconFileName());
                if (action.getEvent() instanceof LinkEvent link) {
                    item.put("url", link.getUrl());
                } else if (action.getEvent() instanceof DropdownEvent dropdown) {
                    item.put("subMenu", new ContextMenu().addAppBarActions(dropdown.getActions(), request).items);
                }
                items.add(item);
            }
            return this;
        }

        @Override
        public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException {
            rsp.setContentType("application/json;charset=UTF-8");
            rsp.getOutputStream().write(new JSONObject().element("items", items).toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
