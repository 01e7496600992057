/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import java.util.Collection;

/** All items of the owner. */
public class AllView extends View {
    public AllView(String name, ViewGroup owner) {
        super(name, owner);
    }

    @Override
    public Collection<Item> getItems() {
        Collection<? extends Item> items = ((ItemGroup<?>) getOwner()).getItems();
        return items.stream().filter(i -> i.hasPermission(Item.READ)).map(Item.class::cast).toList();
    }
}
