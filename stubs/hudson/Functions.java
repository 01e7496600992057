/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson;

import hudson.model.Item;
import hudson.model.ItemGroup;

public final class Functions {
    private Functions() {
    }

    /** Display names from below {@code group} down to {@code item}, joined by " » "; null if not inside it. */
    public static String getRelativeDisplayNameFrom(Item item, ItemGroup<?> group) {
        String name = item.getDisplayName();
        for (ItemGroup<?> parent = item.getParent(); parent != group; parent = ((Item) parent).getParent()) {
            if (!(parent instanceof Item folder)) {
                return null;
            }
            name = folder.getDisplayName() + " » " + name;
        }
        return name;
    }
}
