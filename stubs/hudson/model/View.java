/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import jakarta.servlet.ServletException;
import java.io.IOException;
import java.util.Collection;
import jenkins.model.ModelObjectWithContextMenu;
import jenkins.model.Tab;
import jenkins.model.dashboard.Dashboard;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/**
 * A list of items of its owner. Shown at its owner's URL with the new dashboard flag on, it is the dashboard page.
 */
public abstract class View extends Actionable {
    private final String name;
    private final ViewGroup owner;

    protected View(String name, ViewGroup owner) {
        this.name = name;
        this.owner = owner;
    }

    public ViewGroup getOwner() {
        return owner;
    }

    public String getViewName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    public String getIconFileName() {
        return null;
    }

    public String getViewUrl() {
        return owner.getUrl() + "view/" + name + "/";
    }

    /** The items of this view that the current user may read. */
    public abstract Collection<Item> getItems();

    private Dashboard dashboard(StaplerRequest2 req) {
        return Dashboard.isEnabled() ? Dashboard.forViewPage(this, req) : null;
    }

    public void doIndex(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException, ServletException {
        Dashboard dashboard = dashboard(req);
        if (dashboard == null) {
            req.getView(this, "main.jelly").forward(req, rsp);
        } else {
            req.setAttribute("tab", dashboard.getDefaultTab());
            req.getView(dashboard, "index.jelly").forward(req, rsp);
        }
    }

    public Tab getDynamic(String token) {
        return Dashboard.findTab(this, token);
    }

    @Override
    public ModelObjectWithContextMenu.ContextMenu doContextMenu(StaplerRequest2 req, StaplerResponse2 rsp) {
        Dashboard dashboard = dashboard(req);
        return dashboard != null ? dashboard.doContextMenu(req, rsp) : super.doContextMenu(req, rsp);
    }
}
