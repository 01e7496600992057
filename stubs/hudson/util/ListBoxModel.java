/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/** Options of a select, answered as JSON. */
public class ListBoxModel extends ArrayList<ListBoxModel.Option> implements HttpResponse {
    /**
     * Options here keep only a name and a value, while the host's options also carry a selected
     * flag, so the JSON never marks an option as selected.
     */
    public record Option(String name, String value) {
        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    public void add(String name, String value) {
        add(new Option(name, value));
    }

    @Override
    public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException {
        JSONArray values = new JSONArray();
        for (Option o : this) {
            values.add(new JSONObject().element("name", o.name).element("value", o.value));
        }
        rsp.setContentType("application/json;charset=UTF-8");
        rsp.getOutputStream().write(new JSONObject().element("values", values).toString().getBytes(StandardCharsets.UTF_8));
    }
}
