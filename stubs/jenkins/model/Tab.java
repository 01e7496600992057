/* Stand-in of the host CI server, not the real one: only what this project calls. */
package jenkins.model;

import hudson.model.Action;
import hudson.model.ModelObject;
import jakarta.servlet.ServletException;
import java.io.IOException;
import jenkins.management.Badge;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/** An action shown as a tab of the object it belongs to; its page is that object's page with this tab selected. */
public abstract class Tab implements Action {
    private final ModelObject object;

    protected Tab(ModelObject object) {
        this.object = object;
    }

    public ModelObject getObject() {
        return object;
    }

    public Badge getBadge() {
        return null;
    }

    public void doIndex(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException, ServletException {
        req.setAttribute("tab", this);
        req.getView(object, "index.jelly").forward(req, rsp);
    }
}
