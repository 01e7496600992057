/*
 * The nameless tab listing all items of the dashboard's owner, with folders expandable. It is
 * reached as "defaultTab" and is listed below the root too.
 */
package jenkins.model.dashboard;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.Item;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * The {@link ItemListTab} of all items of a {@link Dashboard}.
 */
@Restricted(NoExternalUse.class)
public class AllTab extends ItemListTab implements Dashboard.ShownInItemGroups {

    public AllTab(@NonNull Dashboard dashboard) {
        super(dashboard);
    }

    @Override
    public String getIconFileName() {
        return "symbol-list";
    }

    @Override
    public String getDisplayName() {
        return Messages.AllTab_DisplayName();
    }

    @Override
    public String getUrlName() {
        return null;
    }

    @Override
    @NonNull
    public Iterable<? extends Item> getItems() {
        return getDashboard().getOwner().getItems();
    }

    @Override
    public boolean isExpandable(@NonNull Item item) {
        return isFolder(item);
    }
}
