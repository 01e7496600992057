/*
 * Builds an in-memory Jenkins with views, folders and tabs added as actions of a Dashboard. It
 * checks which tab is the default, with and without a user's preference, and the tab URLs and
 * lookup by name. It also checks what a folder dashboard lists and contains, the app bar order,
 * and how the preferences store values and give the page size.
 */
package jenkins.model.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import hudson.model.Action;
import hudson.model.AllView;
import hudson.model.Folder;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.ModifiableItemGroup;
import hudson.model.User;
import hudson.security.ACL;
import hudson.security.ACLContext;
import java.util.Arrays;
import java.util.List;
import jenkins.model.Jenkins;
import jenkins.model.Tab;
import jenkins.model.menu.Group;
import org.junit.jupiter.api.Test;

/** Tab choice, tab URLs, scope and app bar of the dashboard, and the preferences they read. */
class DashboardTest {
    /**
     * The record components are named like getters, so the generated accessors serve as the
     * Action's getDisplayName and getGroup.
     */
    private record Menu(String getDisplayName, Group getGroup) implements Action {
        @Override public String getIconFileName() { return "x"; }
        @Override public String getUrlName() { return "x"; }
    }

    private static Tab named(Dashboard dashboard, String name) {
        return new Tab(dashboard) {
            @Override public String getIconFileName() { return "x"; }
            @Override public String getDisplayName() { return name; }
            @Override public String getUrlName() { return name; }
        };
    }

    /**
     * Appends the tabs to the dashboard's actions and returns the same dashboard, for chaining.
     */
    private static Dashboard with(Dashboard dashboard, Tab... tabs) {
        dashboard.getActions().addAll(Arrays.asList(tabs));
        return dashboard;
    }

    /**
     * Each folder gets its own all view before it is added to its parent.
     */
    private static Folder folder(ModifiableItemGroup<Item> parent, String name) {
        Folder folder = new Folder(parent, name, null);
        folder.getViews().add(new AllView("all", folder));
        parent.add(folder);
        return folder;
    }

    @Test
    void tabsUrlsScopeAndAppBar() {
        Jenkins jenkins = new Jenkins();
        AllView view = new AllView("all", jenkins);
        jenkins.getViews().add(view);
        Dashboard root = Dashboard.of(jenkins);
        Tab builds = named(root, "builds");
        Tab recent = new RecentTab(root);
        Tab all = new AllTab(root);
        // builds is first and an anonymous RecentTab subclass comes next, yet neither becomes the
        // default.
        with(root, builds, new RecentTab(root) { }, recent, all);
        assertSame(recent, root.getDefaultTab(), "the first exact RecentTab or nameless tab");
        // The default tab's URL is empty, and a new RecentTab also gets "" when recent is the
        // default; All gets "defaultTab/", and a named tab gets its name with a slash.
        assertEquals(List.of("", "defaultTab/", "builds/"), List.of(root.getTabUrl(new RecentTab(root), recent),
                root.getTabUrl(all, recent), root.getTabUrl(builds, recent)));
        assertSame(all, root.getTab("defaultTab"));
        assertNull(root.getTab("gone"));
        // With neither an exact RecentTab nor a nameless tab, the first tab is the default and
        // "defaultTab" resolves to it.
        Dashboard named = with(Dashboard.of(jenkins), builds, new RecentTab(root) { });
        assertSame(builds, named.getDefaultTab(), "else the first");
        assertSame(builds, named.getTab("defaultTab"), "no nameless tab: the default");

        DashboardUserProperty preference = new DashboardUserProperty();
        User.getOrCreate("dash-user", null).addProperty(preference);
        // The preference is read for the current user, so it only takes effect inside this
        // context.
        try (ACLContext ignored = ACL.as2("dash-user")) {
            preference.setDefaultTab("defaultTab");
            assertSame(all, root.getDefaultTab());
            // On named, "defaultTab" still resolves to builds, its default; an unknown name such
            // as "gone" falls back to the usual default.
            assertSame(builds, named.getDefaultTab());
            preference.setDefaultTab("builds");
            assertSame(builds, root.getDefaultTab());
            preference.setDefaultTab("gone");
            assertSame(recent, root.getDefaultTab());
        }

        Folder team = folder(jenkins, "team");
        Folder app = folder(team, "app");
        Dashboard inApp = with(Dashboard.of(app), builds, recent, all);
        // Below the root only recent and all are listed, and builds is dropped.
        assertEquals(List.of(recent, all), inApp.getDashboardTabs());
        assertEquals("job/team/job/app/defaultTab/", inApp.getTabUrl(all, recent));
        // Containment goes by path: a job in app is inside, a job in application is not although
        // its name starts with app, and app itself is not.
        assertEquals(List.of(true, false, false), List.of(inApp.contains(new Job(app, "x", null)),
                inApp.contains(new Job(folder(team, "application"), "x", null)), inApp.contains(app)));

        view.getActions().addAll(List.of(new Menu("b", Group.IN_MENU), new Menu(null, Group.IN_MENU), new Menu("a", Group.FIRST_IN_MENU)));
        // The expected order puts Views first, then the FIRST_IN_MENU entry a, then the null name,
        // Build Queue and b, with upper case before lower.
        assertEquals(Arrays.asList("Views", "a", null, "Build Queue", "b"),
                root.getAppBarActions().stream().map(Action::getDisplayName).toList());
    }

    @Test
    void preferencesNormalizeAndGiveThePageSize() {
        DashboardUserProperty preference = new DashboardUserProperty();
        preference.setDefaultTab("  ");
        // A blank tab name is stored as null.
        assertNull(preference.getDefaultTab());
        try (ACLContext ignored = ACL.as2("page-user")) {
            assertEquals(50, DashboardUserProperty.pageSize(50), "no property");
            User.getOrCreate("page-user", null).addProperty(preference);
            // Each row is {set, stored, page size with default 50}. -1 is kept and gives
            // Integer.MAX_VALUE, 100 is kept, 0 gives the default 50, and -5 is stored as 0 and so
            // also gives 50.
            for (int[] given : new int[][] {{-1, -1, Integer.MAX_VALUE}, {100, 100, 100}, {0, 0, 50}, {-5, 0, 50}}) {
                preference.setItemsPerPage(given[0]);
                assertEquals(List.of(given[1], given[2]), List.of(preference.getItemsPerPage(), DashboardUserProperty.pageSize(50)));
            }
        }
    }
}
