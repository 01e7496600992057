/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.search;

import hudson.model.Item;
import hudson.model.ItemGroup;
import java.io.IOException;
import java.util.Locale;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/** Finds a readable item below an item group by name or display name, case insensitive. */
public class Search {
    private final ItemGroup<?> group;

    public Search(ItemGroup<?> group) {
        this.group = group;
    }

    public Item find(String query) {
        if (group == null || query == null) {
            return null;
        }
        String q = query.trim().toLowerCase(Locale.ROOT);
        return find(group, q);
    }

    private static Item find(ItemGroup<?> group, String q) {
        for (Item item : group.getItems()) {
            if (!item.hasPermission(Item.READ)) {
                continue;
            }
            if (item.getName().toLowerCase(Locale.ROOT).equals(q) || item.getDisplayName().toLowerCase(Locale.ROOT).equals(q)) {
                return item;
            }
            Item inner = item instanceof ItemGroup<?> folder ? find(folder, q) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Redirects to the item named by {@code q}, or answers 404. */
    public void doIndex(StaplerRequest2 req, StaplerResponse2 rsp, @QueryParameter String q) throws IOException {
        Item item = find(q);
        if (item == null) {
            rsp.sendError(404);
        } else {
            rsp.sendRedirect(req.getContextPath() + "/" + item.getUrl());
        }
    }
}
