/*
 * Wraps an item group that is a ViewGroup with a primary view and supplies the dashboard page's
 * tabs, app bar actions, URLs and search. Tabs are the Tab actions attached to this Actionable,
 * filtered by icon and, below the root, by the ShownInItemGroups marker. The default tab comes
 * from the current user's DashboardUserProperty preference and otherwise falls back to a RecentTab
 * or the unnamed tab, then to the first tab. URL tokens map back to tabs through getTab, with
 * UNNAMED_TAB standing for the tab whose URL name is null. The static findTab and forViewPage only
 * resolve when a view is rendered at its owner's own URL, and findTab also requires the
 * experimental flag.
 */
package jenkins.model.dashboard;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.Action;
import hudson.model.Actionable;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.View;
import hudson.model.ViewGroup;
import hudson.search.Search;
import hudson.search.SearchIndexBuilder;
import hudson.search.SearchableModelObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import jenkins.model.Jenkins;
import jenkins.model.ModelObjectWithContextMenu;
import jenkins.model.Tab;
import jenkins.model.experimentalflags.NewDashboardPageUserExperimentalFlag;
import jenkins.model.menu.Group;
import jenkins.model.menu.action.BaseUrlAction;
import jenkins.model.menu.event.DropdownEvent;
import jenkins.model.menu.event.Event;
import jenkins.model.menu.event.LinkEvent;
import jenkins.model.queue.QueueOverview;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.Beta;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.kohsuke.stapler.Ancestor;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/**
 * Thin wrapper around a {@link ViewGroup} that provides a Jenkins Dashboard UI.
 * <p>Allows plugins to provide their own {@link Tab Tabs} by attaching them as {@link Action Actions} to a
 * {@link ViewGroup}, typically {@link Jenkins} or a folder.</p>
 *
 */
@Restricted(Beta.class)
public final class Dashboard extends Actionable {

    /**
     * Instances are only created by of(), which has already checked that the owner is a ViewGroup;
     * getViewGroup and getAppBarActions rely on that.
     */
    @NonNull
    private final ItemGroup<?> owner;

    /**
     * URL token identifying the tab whose URL name is {@code null}.
     */
    static final String UNNAMED_TAB = "defaultTab";

    private Dashboard(@NonNull ItemGroup<?> owner) {
        this.owner = owner;
    }

    /**
     * Convenience method to get the dashboard for a folder or root.
     *
     * @param group the owning item group
     * @return the {@link Dashboard}, if the given group is a {@link ViewGroup} with a primary view.
     */
    @CheckForNull
    public static Dashboard of(@NonNull ItemGroup<?> group) {
        // Both conditions are needed, because getAppBarActions later uses the primary view without
        // a null check.
        return group instanceof ViewGroup viewGroup && viewGroup.getPrimaryView() != null ? new Dashboard(group)
                : null;
    }

    public static boolean isEnabled() {
        // The flag is read again on every call, so nothing is cached here.
        return new NewDashboardPageUserExperimentalFlag().getFlagValue();
    }

    /**
     * Find the Dashboard tab for the given group and token.
     *
     * @return the tab, if the new Dashboard page is enabled and a Tab with given token exists.
     */
    @CheckForNull
    public static Tab findTab(@NonNull ItemGroup<?> group, @NonNull String token) {
        // When the flag is off, this returns before any Dashboard is built.
        if (!isEnabled()) {
            return null;
        }
        Dashboard dashboard = of(group);
        return dashboard == null ? null : dashboard.getTab(token);
    }

    /**
     * Find the Dashboard tab for the given view and token.
     *
     * @return the tab, if the view is shown at its owner's URL, the new Dashboard page is enabled and a Tab with
     * given token exists.
     */
    @Restricted(NoExternalUse.class)
    @CheckForNull
    public static Tab findTab(@NonNull View view, @NonNull String token) {
        // Outside a Stapler request there are no ancestors to inspect, so no tab can be found.
        StaplerRequest2 request = Stapler.getCurrentRequest2();
        if (request != null && view.getOwner() instanceof ItemGroup<?> group && isShownAtOwnerUrl(view, request)) {
            return findTab(group, token);
        }
        return null;
    }

    @NonNull
    public ItemGroup<?> getOwner() {
        return owner;
    }

    public boolean isRoot() {
        return owner instanceof Jenkins;
    }

    /**
     * The prefix needed to display or fetch an {@link Item} located in this dashboard.
     *
     * @return {@code ""} for the root Jenkins dashboard or the full name of the owner with a trailing slash otherwise.
     */
    @Restricted(NoExternalUse.class)
    @NonNull
    public String getItemPrefix() {
        // Example: an owner with full name "team/app" gives "team/app/". The trailing slash keeps
        // "team/application/x" from counting as contained. The root gives "", which every full
        // name starts with.
        return isRoot() ? "" : getOwner().getFullName() + "/";
    }

    /**
     * Determine whether this {@link Dashboard} contains the given {@link Item}.
     *
     * <p>Indirect children of the owner (in sub-folders) are considered to be contained.</p>
     * <p>Contained in the dashboard does not imply visible to a specific user (i.e. ACLs).</p>
     *
     * @param item item to check
     * @return true if the item {@link Item#getFullName()} is contained in this dashboard.
     */
    public boolean contains(@NonNull Item item) {
        // Because the prefix ends in a slash, the owner itself (for example "team/app") is not
        // contained, only items below it.
        return item.getFullName().startsWith(getItemPrefix());
    }

    @CheckForNull
    static <T extends Item> T visible(@NonNull String fullName, @NonNull Class<T> type) {
        // Returns null for a missing item and for one the current user cannot read, so callers
        // cannot tell the two cases apart.
        T item = Jenkins.get().getItemByFullNameOrNull(fullName, type);
        return item != null && item.hasPermission(Item.READ) ? item : null;
    }

    @NonNull
    private ViewGroup getViewGroup() {
        return (ViewGroup) getOwner();
    }

    @Override
    public String getDisplayName() {
        return isRoot() ? Messages.Dashboard_DisplayName() : getOwner().getDisplayName();
    }

    @Restricted(NoExternalUse.class)
    public String getFullDisplayName() {
        return isRoot() ? Messages.Dashboard_DisplayName() : getOwner().getFullDisplayName();
    }

    @Override
    public String getSearchUrl() {
        return getUrl();
    }

    public String getUrl() {
        // At the root the URL is "", so tab URLs built from it are relative tokens such as
        // "defaultTab/".
        return isRoot() ? "" : getOwner().getUrl();
    }

    @Override
    public Search getSearch() {
        // Searching a dashboard searches its owner when the owner supports it, and otherwise falls
        // back to the root search.
        return getOwner() instanceof SearchableModelObject searchable
                ? searchable.getSearch() : Jenkins.get().getSearch();
    }

    @Override
    protected SearchIndexBuilder makeSearchIndex() {
        // The dashboard builds no search index of its own; search goes through getSearch.
        return new SearchIndexBuilder();
    }

    @NonNull
    public List<Tab> getDashboardTabs() {
        boolean root = isRoot();
        // Tabs without an icon are never listed, and below the root only tabs marked
        // ShownInItemGroups are listed. The order is the order of getActions.
        return getActions(Tab.class).stream()
                .filter(e -> e.getIconFileName() != null)
                .filter(e -> root || e instanceof ShownInItemGroups)
                .toList();
    }

    @Restricted(NoExternalUse.class)
    @CheckForNull
    public Tab getDefaultTab() {
        List<Tab> tabs = getDashboardTabs();
        // With no current user, or a user without this property, the preference is null and the
        // fallback applies.
        DashboardUserProperty preferences = DashboardUserProperty.forCurrentUser();
        String preferred = preferences == null ? null : preferences.getDefaultTab();
        Tab chosen = null;
        // The UNNAMED_TAB token picks the nameless tab. If there is none, or if a named preference
        // matches no current tab, chosen stays null and the fallback applies.
        if (UNNAMED_TAB.equals(preferred)) {
            chosen = getUnnamedTab(tabs);
        } else if (preferred != null) {
            chosen = tabs.stream().filter(t -> preferred.equals(t.getUrlName())).findFirst().orElse(null);
        } // else: empty preference, use fallback
        return chosen != null ? chosen : getDefaultTabWithoutPreference(tabs);
    }

    /**
     * The default tab ignoring the current user's preference.
     */
    @CheckForNull
    Tab getDefaultTabWithoutPreference() {
        return getDefaultTabWithoutPreference(getDashboardTabs());
    }

    @CheckForNull
    private static Tab getDefaultTabWithoutPreference(@NonNull List<Tab> tabs) {
        // Takes the first tab in list order that is exactly a RecentTab (subclasses do not count)
        // or has no URL name, else the first tab, else null for an empty list. Example:
        // [Builds("builds"), Recent("recent")] gives Recent.
        return tabs.stream()
                .filter(t -> t.getClass() == RecentTab.class || t.getUrlName() == null)
                .findFirst()
                .orElse(tabs.isEmpty() ? null : tabs.get(0));
    }

    @CheckForNull
    static Tab getUnnamedTab(@NonNull List<Tab> tabs) {
        return tabs.stream().filter(t -> t.getUrlName() == null).findFirst().orElse(null);
    }

    @Restricted(NoExternalUse.class)
    @NonNull
    public String getTabUrl(@NonNull Tab tab, @CheckForNull Tab defaultTab) {
        // A tab counts as the default when it has the same exact class and URL name, not when it
        // is the same object. The default tab links to the dashboard URL itself. Example: with URL
        // "job/team/", tab "builds" gives "job/team/builds/", and a nameless non-default tab gives
        // "job/team/defaultTab/".
        var isDefault = defaultTab != null && defaultTab.getClass() == tab.getClass() && Objects.equals(defaultTab.getUrlName(), tab.getUrlName());
        if (isDefault) {
            return getUrl();
        }
        return getUrl() + (tab.getUrlName() == null ? UNNAMED_TAB : tab.getUrlName()) + "/";
    }

    @Override
    @Restricted(NoExternalUse.class)
    public List<Action> getAppBarActions() {
        View primaryView = getViewGroup().getPrimaryView();
        // The primary view's actions are copied into a new list so the additions and the sort
        // below only change this list.
        List<Action> actions = new ArrayList<>(primaryView.getAppBarActions());
        // The views dropdown is always added, and the queue link only at the root.
        actions.add(new BaseUrlAction(new ViewsAction(getViewGroup()), ""));
        if (isRoot()) {
            actions.add(new BaseUrlAction(new QueueOverview.LinkAction(), ""));
        }
        // Sorts by group order, then by display name, with a null name treated as "".
        actions.sort(Comparator.comparingInt((Action a) -> a.getGroup().getOrder())
                .thenComparing(a -> Objects.requireNonNullElse(a.getDisplayName(), "")));
        return actions;
    }

    @Override
    public ModelObjectWithContextMenu.ContextMenu doContextMenu(StaplerRequest2 request, StaplerResponse2 response) {
        // The context menu is built from the same sorted app bar actions as the page.
        return new ModelObjectWithContextMenu.ContextMenu().addAppBarActions(getAppBarActions(), request);
    }

    @Restricted(NoExternalUse.class)
    @CheckForNull
    public Tab getTab(@NonNull String token) {
        // If no nameless tab exists, "defaultTab/" still resolves to the default tab, which may
        // itself be null when there are no tabs.
        if (UNNAMED_TAB.equals(token)) {
            Tab unnamed = getUnnamedTab(getDashboardTabs());
            return unnamed != null ? unnamed : getDefaultTab();
        }
        // Named tokens must equal a listed tab's URL name exactly; otherwise the result is null.
        for (var tab : getDashboardTabs()) {
            if (token.equals(tab.getUrlName())) {
                return tab;
            }
        }
        return null;
    }

    @Restricted(NoExternalUse.class)
    @CheckForNull
    public static Dashboard forViewPage(@NonNull View view, @NonNull StaplerRequest2 request) {
        // Unlike findTab, this does not check the experimental flag.
        if (view.getOwner() instanceof ItemGroup<?> group) {
            Dashboard dashboard = of(group);
            return dashboard != null && isShownAtOwnerUrl(view, request) ? dashboard : null;
        }
        return null;
    }

    private static boolean isShownAtOwnerUrl(@NonNull View view, @NonNull StaplerRequest2 request) {
        // Walks from the innermost ancestor outward to the last occurrence of the view. It returns
        // true only if the ancestor just before it is the view's owner at the same URL, meaning
        // the view was served without a path segment of its own. The loop stops at index 1 because
        // index 0 has no predecessor.
        List<Ancestor> ancestors = request.getAncestors();
        for (int i = ancestors.size() - 1; i > 0; i--) {
            if (ancestors.get(i).getObject() == view) {
                return ancestors.get(i - 1).getObject() == view.getOwner() &&
                        ancestors.get(i - 1).getUrl().equals(ancestors.get(i).getUrl());
            }
        }
        return false;
    }

    /**
     * Marker for tabs that are also listed on non-root dashboards; getDashboardTabs checks for it.
     */
    public interface ShownInItemGroups {
    }

    @Restricted(NoExternalUse.class)
    static final class ViewsAction implements Action {
        private final ViewGroup owner;

        ViewsAction(@NonNull ViewGroup owner) {
            this.owner = owner;
        }

        @Override
        public String getIconFileName() {
            return "symbol-list";
        }

        @Override
        public String getDisplayName() {
            return Messages.Dashboard_Views();
        }

        @Override
        public String getUrlName() {
            return null;
        }

        @Override
        public Group getGroup() {
            return Group.FIRST_IN_MENU;
        }

        @Override
        public Event getEvent() {
            // The dropdown is rebuilt from the owner's current views each time the event is
            // requested.
            List<Action> views = owner.getViews().stream().<Action>map(ViewLinkAction::new).toList();
            return DropdownEvent.of(views);
        }
    }

    private record ViewLinkAction(View view) implements Action {

        @Override
        public String getIconFileName() {
            // A view without its own icon gets the same list symbol as the views dropdown.
            return view.getIconFileName() == null ? "symbol-list" : view.getIconFileName();
        }

        @Override
        public String getDisplayName() {
            return this.view.getDisplayName();
        }

        @Override
        public String getUrlName() {
            // The URL name and the link target are both the view's URL.
            return this.view.getViewUrl();
        }

        @Override
        public Event getEvent() {
            return LinkEvent.of(view.getViewUrl());
        }
    }
}
