/*
 * Base for dashboard tabs that list items. It produces pages of readable items for the full list,
 * for search results and for expanded folder children. getPage and getChildren both go through
 * slice, which pages either from an offset or from just after an anchor item's full name, and
 * reads one extra item to know whether more exist. doItems renders the resulting Page through
 * rows.jelly for lazy loading. Search is lazy and makes two passes over getItems: matches on the
 * item's own name come first, then items that match only through their folder path.
 */
package jenkins.model.dashboard;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Functions;
import hudson.Util;
import hudson.model.AllView;
import hudson.model.Describable;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Job;
import hudson.model.ModifiableItemGroup;
import hudson.model.View;
import hudson.model.ViewGroup;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;

import jenkins.model.Tab;
import jenkins.util.SystemProperties;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.Beta;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.verb.GET;

/**
 * A {@link Tab} that displays the items of a {@link Dashboard}.
 */
@Restricted(Beta.class)
public abstract class ItemListTab extends Tab {

    /** Page size of the full dashboard item lists. */
    static int PAGE_SIZE = SystemProperties.getInteger(ItemListTab.class.getName() + ".pageSize", 50);

    /** Minimum number of children loaded when expanding a folder. */
    static int CHILDREN_PAGE_SIZE = SystemProperties.getInteger(ItemListTab.class.getName() + ".childrenPageSize", 20);

    /** Maximum search query length; longer queries are truncated. */
    static final int MAX_QUERY_LENGTH = 200;

    protected ItemListTab(@NonNull Dashboard dashboard) {
        super(dashboard);
    }

    @NonNull
    public Dashboard getDashboard() {
        return (Dashboard) getObject();
    }

    /**
     * Root items of this dashboard.
     */
    @NonNull
    public abstract Iterable<? extends Item> getItems();

    /**
     * Searches the items in this dashboard.
     *
     * @param query the search query; not blank
     * @return the matching items
     */
    @NonNull
    public Iterable<? extends Item> search(@NonNull String query) {
        // The dashboard owner is used as the base, so folder paths are matched relative to it.
        return rankedByName(query, getDashboard().getOwner(), getItems());
    }

    /**
     * Matching items, ranking those whose own name matches before those that match only by their folder names.
     *
     * @param query search query to match the items against
     * @param base item group of the dashboard that shows the items
     * @param items the candidate items, typically the same items that are also initially shown (i.e. not {@link #search(String) searched})
     * @return a lazy view of the {@link #matchingName matching} {@code items}
     */
    @NonNull
    protected static Iterable<Item> rankedByName(@NonNull String query, @NonNull ItemGroup<?> base, @NonNull Iterable<? extends Item> items) {
        // Each call to iterator() returns a fresh iterator with its own pass state and folder
        // cache, so iterating again repeats both passes.
        Predicate<Item> ownName = matchingOwnName(query);
        return () -> new Iterator<>() {
            private final Predicate<Item> name = matchingName(query, base);
            private Iterator<? extends Item> source = items.iterator();
            private boolean byFolderName; // else: own name pass
            private Item next;

            @Override
            public boolean hasNext() {
                // The first pass yields items whose own name matches. When the source runs out, a
                // new iterator over items starts the second pass, so items must be iterable more
                // than once. Example: for query "api" over [web, api-gw, core inside folder
                // api-libs], api-gw comes first and core second.
                while (next == null) {
                    if (!source.hasNext()) {
                        if (byFolderName) {
                            return false;
                        }
                        byFolderName = true;
                        source = items.iterator();
                        continue;
                    }
                    Item item = source.next();
                    // The second pass excludes own-name matches, so no item is yielded twice.
                    if (byFolderName ? !ownName.test(item) && name.test(item) : ownName.test(item)) {
                        next = item;
                    }
                }
                return true;
            }

            @Override
            public Item next() {
                // hasNext fills next in advance, and clearing it here lets the following hasNext
                // move on.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Item item = next;
                next = null;
                return item;
            }
        };
    }

    /**
     * Matches by relative path: items whose {@link Item#getRelativeNameFrom relative item group path} contains the
     * given query (case insensitive). If the query contains neither '/' nor '»' nor surrounding whitespace, only the
     * folder names on the path are matched against.
     *
     * @param query search query to match the item or folder names against
     * @param base item group of the dashboard that shows the items
     * @return the matcher
     */
    @NonNull
    protected static Predicate<Item> matchingName(@NonNull String query, @NonNull ItemGroup<?> base) {
        Predicate<Item> ownName = matchingOwnName(query);
        String q = query.toLowerCase(Locale.ROOT);
        // Example: "team/api", "a » b" or " api" (with surrounding whitespace) switch to matching
        // the whole relative path.
        if (q.contains("»") || q.contains("/") || !q.equals(q.strip())) {
            // matching against the whole relative path
            return item -> ownName.test(item)
                    // relative display name
                    || relativeName(item, base).contains(q)
                    // relative display name with "/" separators
                    || relativeName(item, base).replace(" » ", "/").contains(q)
                    // relative item name
                    || item.getRelativeNameFrom(base).toLowerCase(Locale.ROOT).contains(q);
        }
        // only match the folder names on the path, cached per parent
        Map<ItemGroup<?>, Boolean> folders = new HashMap<>();
        // Results are cached per parent, so siblings share a single check. Items directly under
        // base, and parents that are not items, never match by folder name.
        return item -> ownName.test(item) || folders.computeIfAbsent(item.getParent(),
                parent -> parent != base && parent instanceof Item folder && relativeName(folder, base).contains(q));
    }

    /**
     * Matches the given query case-insensitive against a item's {@link Item#getName() short name} and
     * {@link Item#getDisplayName() display name}.
     *
     * @param query search query to match
     * @return a matcher predicate for single items
     */
    private static Predicate<Item> matchingOwnName(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        // Both names are lowercased with Locale.ROOT, like the query, so matching does not depend
        // on the server's locale.
        return item -> item.getName().toLowerCase(Locale.ROOT).contains(q)
                || item.getDisplayName().toLowerCase(Locale.ROOT).contains(q);
    }

    private static String relativeName(Item item, ItemGroup<?> base) {
        String name = Functions.getRelativeDisplayNameFrom(item, base);
        // Falls back to the full display name when no relative display name is available.
        return (name != null ? name : item.getFullDisplayName()).toLowerCase(Locale.ROOT);
    }

    /**
     * Text shown if this tab has no visible items (including after filtering); {@code null} to omit.
     */
    @CheckForNull
    public String getEmptyMessage() {
        return null;
    }

    @Restricted(NoExternalUse.class)
    @NonNull
    public Page getPage(int start, @CheckForNull String after, @CheckForNull String search) {
        String query = Util.fixEmptyAndTrim(search);
        // A blank search becomes null, which lists all items, and longer queries are cut to
        // MAX_QUERY_LENGTH characters.
        if (query != null && query.length() > MAX_QUERY_LENGTH) {
            query = query.substring(0, MAX_QUERY_LENGTH);
        }
        // A null folder marks a top-level page, and slice only counts the remaining items when a
        // folder is given.
        return slice(query == null ? getItems() : search(query), start, after,
                DashboardUserProperty.pageSize(PAGE_SIZE), getDashboard().getOwner(), /* no folder */ null);
    }

    /**
     * Whether the given item can be expanded into its child items; subclasses with expandable items must override.
     */
    public boolean isExpandable(@NonNull Item item) {
        return false;
    }

    /**
     * Display name of the type of the given item group; {@code null} if unsupported.
     */
    @Restricted(NoExternalUse.class)
    @CheckForNull
    public String typeName(@NonNull ItemGroup<?> group) {
        return group instanceof Describable<?> describable ? describable.getDescriptor().getDisplayName() : null;
    }

    /** Item groups other than {@link Job}s are treated as folders. */
    static boolean isFolder(@NonNull Item item) {
        return item instanceof ItemGroup<?> && !(item instanceof Job);
    }

    /**
     * Loads the {@link #isExpandable(Item) expandable} {@code folder}'s children.
     *
     * @param folder full name of the item to expand; must be readable and visible in this dashboard
     * @param start offset of the returned first child; see {@link Page#nextStart}
     * @param after full name of the child after which to continue, if found among the readable children
     * @return the children page, or {@code null} if the folder cannot be expanded (not visible or not expandable)
     */
    @Restricted(NoExternalUse.class)
    @CheckForNull
    public Page getChildren(@NonNull String folder, int start, @CheckForNull String after) {
        // Returns null (which doItems answers with 404) when the folder is missing, unreadable,
        // outside this dashboard or not expandable.
        Item item = Dashboard.visible(folder, Item.class);
        if (item == null || !getDashboard().contains(item) || !isExpandable(item)) {
            return null;
        }
        // This cast assumes that items for which isExpandable returns true are item groups.
        ItemGroup<?> group = (ItemGroup<?>) item;
        int pageSize = DashboardUserProperty.pageSize(PAGE_SIZE);
        // load as many children as `start`, at least CHILDREN_PAGE_SIZE, but no more than a regular page size
        // (all of them when paging is disabled)
        int size = pageSize == Integer.MAX_VALUE ? pageSize : Math.min(Math.max(start, CHILDREN_PAGE_SIZE), pageSize);
        return slice(group.getItems(), start, after, size, group, folder);
    }

    /**
     * Slices readable items into a page of at most {@code size} items, reading one more to detect further pages.
     */
    private static @NonNull Page slice(@NonNull Iterable<? extends Item> source, int start, @CheckForNull String after,
                                       int size, @NonNull ItemGroup<?> group, @CheckForNull String folder) {
        String anchor = Util.fixEmpty(after);
        // A negative start is treated as 0.
        int from = Math.max(start, 0);
        List<Item> atOffset = new ArrayList<>(); // items from "start"
        List<Item> afterAnchor = null; // items after the anchor, or null while it has not been passed yet
        int anchorIndex = -1;
        int index = 0;
        boolean complete = false;
        // The remaining count is only computed for folder children whose source is a Collection.
        boolean countRest = folder != null && source instanceof Collection<?>; // count the rest only for folder children
        Iterator<? extends Item> it = source.iterator();
        // After the page is complete, the loop only continues so that index counts the rest of the
        // readable items.
        while ((!complete || countRest) && it.hasNext()) {
            Item item = it.next();
            // Unreadable items are skipped before index is incremented, so offsets and counts
            // refer to readable items only.
            if (!item.hasPermission(Item.READ)) {
                continue;
            }
            int i = index++;
            if (complete) {
                continue;
            }
            if (afterAnchor != null) {
                afterAnchor.add(item);
                // Collects up to size + 1 items after the anchor; the extra item shows that a
                // further page exists.
                complete = afterAnchor.size() > size;
            } else if (anchor != null && anchor.equals(item.getFullName())) {
                afterAnchor = new ArrayList<>();
                anchorIndex = i;
            } else if (i >= from && atOffset.size() <= size) {
                atOffset.add(item);
                complete = anchor == null && atOffset.size() > size;
            }
        }
        List<Item> items = afterAnchor != null ? afterAnchor : atOffset;
        // Example: an anchor at readable index 9 makes the page start at 10.
        int first = afterAnchor != null ? anchorIndex + 1 : from;
        boolean more = items.size() > size;
        if (more) {
            items = items.subList(0, size); // drop the probing neighbor
        }
        int next = first + items.size();
        // number of readable items after this page, at least one; only counted for folder children
        Integer remaining = more && countRest ? Math.max(index - next, 1) : null;
        // nextStart is null on the last page, and first is true only when the page starts at
        // offset 0.
        return new Page(items, more ? next : null, remaining, first == 0, group, folder);
    }

    /**
     * Empty-state view, rendered if there are no items for the current user.
     *
     * @return the empty state view, or {@code null} if none should be rendered
     */
    @Restricted(NoExternalUse.class)
    @CheckForNull
    public View getEmptyStateView() {
        ViewGroup owner = (ViewGroup) getDashboard().getOwner();
        // The owner's primary view is reused when it is already an AllView.
        if (owner.getPrimaryView() instanceof AllView all) {
            return all;
        }
        // if the primary view is no AllView: create a non-persisted AllView to use for the empty state
        return owner instanceof ModifiableItemGroup<?> ? new AllView("all", owner) : null;
    }

    /**
     * Renders a page of the items for the requested start index; used for ajax lazy-loading.
     */
    @GET
    @Restricted(NoExternalUse.class)
    public void doItems(StaplerRequest2 req, StaplerResponse2 rsp,
                        @QueryParameter String folder, @QueryParameter String start,
                        @QueryParameter String after, @QueryParameter String search)
            throws IOException, ServletException {
        // A missing or non-numeric start falls back to 0.
        int from = Objects.requireNonNullElse(Util.tryParseNumber(start, 0), 0).intValue();
        // The folder parameter chooses between loading a folder's children and loading a top-level
        // page.
        Page page = folder == null ? getPage(from, after, search) : getChildren(folder, from, after);
        if (page == null) {
            rsp.sendError(HttpServletResponse.SC_NOT_FOUND); // folder not visible or not expandable
            return;
        }
        rsp.setContentType("text/html;charset=UTF-8");
        // rows.jelly reads the page from the request attribute "page".
        req.setAttribute("page", page);
        req.getView(this, "rows.jelly").forward(req, rsp);
    }

    /**
     * A page of items with paging state.
     *
     * @param nextStart start of the next page or {@code null} when this is the last page
     * @param remaining number of readable items after this page; folder children only
     */
    @Restricted(NoExternalUse.class)
    public record Page(
            @NonNull List<Item> items,
            @CheckForNull Integer nextStart,
            @CheckForNull Integer remaining,
            boolean first,
            @NonNull ItemGroup<?> group,
            @CheckForNull String folder) {
    }

}
