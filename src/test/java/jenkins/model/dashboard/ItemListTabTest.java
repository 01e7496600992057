/*
 * Builds in-memory jobs and folders with per-user read grants and calls the All tab's paging,
 * folder-children and search methods directly under an ACL context. PAGE_SIZE and
 * CHILDREN_PAGE_SIZE are mutable statics that the tests lower and restore in finally.
 */
package jenkins.model.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hudson.model.AllView;
import hudson.model.Folder;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.User;
import hudson.security.ACL;
import hudson.security.ACLContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jenkins.model.Jenkins;
import org.junit.jupiter.api.Test;

/** Paging, folder children and search of the item lists. */
class ItemListTabTest {
    private static final String USER = "list-user";

    /** The page's item names, next start and remaining count. */
    private static List<Object> page(ItemListTab.Page page) {
        return Arrays.asList(page.items().stream().map(Item::getName).toList(), page.nextStart(), page.remaining());
    }

    @Test
    void pagesCountReadableItemsFromStartOrAfterTheAnchor() {
        Jenkins jenkins = new Jenkins();
        jenkins.getViews().add(new AllView("all", jenkins));
        // The long name is exactly MAX_QUERY_LENGTH characters long.
        String longName = "a" + "x".repeat(ItemListTab.MAX_QUERY_LENGTH - 1);
        for (String name : List.of("a", "b", "c", "d", "e", "f", "g", "h", longName)) {
            Job job = new Job(jenkins, name, null);
            jenkins.add(job);
            // USER may read a, c, d, e, f, g and h, seven items in that order; nobody may read b
            // or the long name.
            job.getACL().grant(Item.READ, name.length() == 1 && !name.equals("b") ? List.of(USER) : List.of());
        }
        AllTab tab = new AllTab(Dashboard.of(jenkins));
        int pageSize = ItemListTab.PAGE_SIZE;
        ItemListTab.PAGE_SIZE = 3;
        try (ACLContext ignored = ACL.as2(USER)) {
            // A negative start counts as 0, giving a, c, d and a next start of 3; remaining stays
            // null in every case here.
            assertEquals(Arrays.asList(List.of("a", "c", "d"), 3, null), page(tab.getPage(-4, null, null)));
            // The anchor c wins over start 0: d, e and f follow, and the next start is 5, the
            // index of g among the seven readable items.
            assertEquals(Arrays.asList(List.of("d", "e", "f"), 5, null), page(tab.getPage(0, "c", null)));
            // An anchor that is not found falls back to start 1, giving c, d, e and a next start
            // of 4.
            assertEquals(Arrays.asList(List.of("c", "d", "e"), 4, null), page(tab.getPage(1, "zz", null)));
            // A page that reaches the last item has no next start.
            assertEquals(Arrays.asList(List.of("f", "g", "h"), null, null), page(tab.getPage(4, null, null)));
        } finally {
            ItemListTab.PAGE_SIZE = pageSize;
        }
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            // Cut to MAX_QUERY_LENGTH, the query equals the long name, so that item is the only
            // match.
            assertEquals(List.of(longName), page(tab.getPage(0, null, longName + "yz")).get(0), "the query is cut");
        }
    }

    @Test
    void folderChildrenLoadAtLeastTheChildrenPageSizeUpToAPage() {
        Jenkins jenkins = new Jenkins();
        jenkins.getViews().add(new AllView("all", jenkins));
        Folder box = new Folder(jenkins, "box", null);
        jenkins.add(box);
        box.getACL().grant(Item.READ, List.of(USER));
        for (int i = 0; i < 30; i++) {
            Job job = new Job(box, "c" + i, null);
            box.add(job);
            job.getACL().grant(Item.READ, List.of(USER));
        }
        AllTab tab = new AllTab(Dashboard.of(jenkins));
        int pageSize = ItemListTab.PAGE_SIZE;
        int childrenPageSize = ItemListTab.CHILDREN_PAGE_SIZE;
        ItemListTab.PAGE_SIZE = 10;
        ItemListTab.CHILDREN_PAGE_SIZE = 4;
        DashboardUserProperty preference = new DashboardUserProperty();
        try (ACLContext ignored = ACL.as2(USER)) {
            // With 30 readable children, a load from 0 returns 4 (next 4, 26 left) and a load from
            // 6 returns 6 (next 12, 18 left). A load from 12 returns 10, capped at PAGE_SIZE (next
            // 22, 8 left).
            assertEquals(List.of(4, 26), page(tab.getChildren("box", 0, null)).subList(1, 3));
            assertEquals(List.of(12, 18), page(tab.getChildren("box", 6, null)).subList(1, 3));
            assertEquals(List.of(22, 8), page(tab.getChildren("box", 12, null)).subList(1, 3), "no more than a page");
            User.getOrCreate(USER, null).addProperty(preference);
            preference.setItemsPerPage(DashboardUserProperty.ALL_AT_ONCE);
            // ALL_AT_ONCE returns all 30 children in one load.
            assertEquals(30, tab.getChildren("box", 0, null).items().size(), "all at once");
        } finally {
            ItemListTab.PAGE_SIZE = pageSize;
            ItemListTab.CHILDREN_PAGE_SIZE = childrenPageSize;
            // The property stays on the user, but with 0 it falls back to the default page size.
            preference.setItemsPerPage(0);
        }
    }

    @Test
    void searchRanksOwnNameMatchesFirst() {
        Jenkins jenkins = new Jenkins();
        Job web = new Job(jenkins, "web", null);
        Job core = new Job(new Folder(jenkins, "api-libs", null), "core", null);
        Job gateway = new Job(jenkins, "api-gw", null);
        List<Item> found = new ArrayList<>();
        // Case is ignored. gateway matches API by its own name and core by its folder api-libs,
        // and own-name matches come first; "libs/co" matches core by its path.
        ItemListTab.rankedByName("API", jenkins, List.of(web, core, gateway)).forEach(found::add);
        ItemListTab.rankedByName("libs/co", jenkins, List.of(web, core, gateway)).forEach(found::add);
        assertEquals(List.of(gateway, core, core), found, "then folder names, then a path");
    }
}
