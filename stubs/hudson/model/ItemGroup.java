/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import java.util.Collection;

public interface ItemGroup<T extends Item> extends ModelObject {
    String getFullName();

    String getFullDisplayName();

    /** URL relative to the root, "" for the root. */
    String getUrl();

    Collection<T> getItems();

    default T getItem(String name) {
        return getItems().stream().filter(i -> i.getName().equals(name)).findFirst().orElse(null);
    }

    /** The readable item of that name, for {@code job/<name>/}. */
    default T getJob(String name) {
        T item = getItem(name);
        return item != null && item.hasPermission(Item.READ) ? item : null;
    }
}
