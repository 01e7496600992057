/*
 * Holds one user's dashboard preferences: the default tab token and the number of items per page.
 * The setters normalize input, turning a blank tab into null and an invalid page size into 0, and
 * both of these mean "not customized". Static helpers read the current user's property, and
 * pageSize turns ALL_AT_ONCE into Integer.MAX_VALUE for the paging code. The descriptor fills the
 * preference form's dropdowns and is enabled only while the dashboard flag is on. Its newInstance
 * returns null, so a user has no property until it is saved.
 */
package jenkins.model.dashboard;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.Util;
import hudson.model.User;
import hudson.model.UserProperty;
import hudson.model.UserPropertyDescriptor;
import hudson.model.userproperty.UserPropertyCategory;
import hudson.util.ListBoxModel;

import java.util.List;

import jenkins.model.Jenkins;
import jenkins.model.Tab;

import org.jenkinsci.Symbol;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * Dashboard preferences for the current {@link User}.
 */
@Restricted(NoExternalUse.class)
public class DashboardUserProperty extends UserProperty {

    /** Sentinel for {@link #itemsPerPage} meaning no paging. */
    public static final int ALL_AT_ONCE = -1;

    /** Page-size choices offered in the dashboard preferences. */
    private static final int[] PAGE_SIZES = {25, 50, 100, 250, 500};

    /**
     * Name of the tab to select by default, or {@link Dashboard#UNNAMED_TAB} when the user selected the nameless
     * tab. A {@code null} value means "not customized", deferring to the fallback.
     */
    private String defaultTab;

    /**
     * Maximum number of items per page in the full dashboard item lists. {@link ItemListTab#PAGE_SIZE Default},
     * {@link #ALL_AT_ONCE disabled}, or 1 or higher (selectable values: {@link #PAGE_SIZES}).
     */
    private int itemsPerPage;

    @DataBoundConstructor
    public DashboardUserProperty() {}

    @CheckForNull
    public String getDefaultTab() {
        return defaultTab;
    }

    @DataBoundSetter
    public void setDefaultTab(@CheckForNull String defaultTab) {
        // An empty or whitespace-only value becomes null, which getDefaultTab callers treat as no
        // preference.
        this.defaultTab = Util.fixEmptyAndTrim(defaultTab);
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }

    @DataBoundSetter
    public void setItemsPerPage(int itemsPerPage) {
        // Example: -1 and 100 are kept as they are, while 0 or -5 become 0, meaning the default
        // page size.
        this.itemsPerPage = itemsPerPage == ALL_AT_ONCE || itemsPerPage > 0 ? itemsPerPage : 0;
    }

    @CheckForNull
    static DashboardUserProperty forCurrentUser() {
        // With no current user (for example an anonymous request), there is no preference.
        User user = User.current();
        return user == null ? null : user.getProperty(DashboardUserProperty.class);
    }

    /**
     * The full-list page size for the current user. If they customized the page size (possibly
     * {@link #ALL_AT_ONCE}), this value is used; the given {@code defaultSize} applies otherwise.
     */
    static int pageSize(int defaultSize) {
        DashboardUserProperty property = forCurrentUser();
        int preferred = property == null ? 0 : property.getItemsPerPage();
        // Example: a preference of 100 gives 100, -1 gives Integer.MAX_VALUE (effectively no
        // paging), and 0 or no property gives defaultSize, such as 50.
        return preferred == ALL_AT_ONCE ? Integer.MAX_VALUE : preferred > 0 ? preferred : defaultSize;
    }

    @Extension
    @Symbol("dashboard")
    public static class DescriptorImpl extends UserPropertyDescriptor {
        @Override
        @NonNull
        public String getDisplayName() {
            return Messages.DashboardUserProperty_DisplayName();
        }

        @Override
        public UserProperty newInstance(User user) {
            // not added to users by default
            return null;
        }

        @Override
        public boolean isEnabled() {
            // The form is available under the same flag that gates Dashboard.findTab.
            return Dashboard.isEnabled();
        }

        @Override
        @NonNull
        public UserPropertyCategory getUserPropertyCategory() {
            return UserPropertyCategory.get(UserPropertyCategory.Preferences.class);
        }

        @SuppressWarnings("unused") // used by jelly
        public ListBoxModel doFillDefaultTabItems() {
            ListBoxModel items = new ListBoxModel();
            Dashboard dashboard = Dashboard.of(Jenkins.get());
            Tab defaultTab = dashboard == null ? null : dashboard.getDefaultTabWithoutPreference();
            // The first entry has the value "", which setDefaultTab turns into null, that is no
            // preference. Its label names the tab the root dashboard would pick without a
            // preference.
            items.add(defaultTab == null ? Messages.DashboardUserProperty_DefaultTab_Default() : Messages.DashboardUserProperty_DefaultTab_DefaultNamed(defaultTab.getDisplayName()), "");
            if (dashboard != null) {
                // if it exists: give the nameless tab an explicit value for the drop down
                List<Tab> tabs = dashboard.getDashboardTabs();
                Tab unnamed = Dashboard.getUnnamedTab(tabs);
                for (Tab tab : tabs) {
                    // Only the first nameless tab gets the UNNAMED_TAB token. Any other tab with a
                    // null URL name has no value and is left out.
                    String value = tab == unnamed ? Dashboard.UNNAMED_TAB : tab.getUrlName();
                    if (value != null) {
                        String displayName = tab.getDisplayName();
                        items.add(displayName != null ? displayName : value, value);
                    }
                }
            }
            return items;
        }

        @SuppressWarnings("unused") // used by jelly
        public ListBoxModel doFillItemsPerPageItems() {
            ListBoxModel items = new ListBoxModel();
            // The value "0" stores 0, which pageSize treats as not customized, so
            // ItemListTab.PAGE_SIZE applies.
            items.add(Messages.DashboardUserProperty_ItemsPerPage_Default(ItemListTab.PAGE_SIZE), "0");
            for (int size : PAGE_SIZES) {
                items.add(String.valueOf(size), String.valueOf(size));
            }
            // The value -1 stores ALL_AT_ONCE, which pageSize turns into Integer.MAX_VALUE.
            items.add(Messages.DashboardUserProperty_ItemsPerPage_AllAtOnce(), String.valueOf(ALL_AT_ONCE));
            return items;
        }
    }
}
