/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import java.util.Collection;
import java.util.Set;

/** The owner's items of the given names. */
public class ListView extends View {
    private final Set<String> names;

    public ListView(String name, ViewGroup owner, Set<String> names) {
        super(name, owner);
        this.names = names;
    }

    @Override
    public Collection<Item> getItems() {
        Collection<? extends Item> items = ((ItemGroup<?>) getOwner()).getItems();
        return items.stream().filter(i -> names.contains(i.getName()) && i.hasPermission(Item.READ)).map(Item.class::cast).toList();
    }
}
