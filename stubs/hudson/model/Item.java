/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import hudson.security.AccessControlled;
import hudson.security.Permission;

public interface Item extends ModelObject, AccessControlled {
    Permission READ = new Permission("Item.Read");
    Permission CANCEL = new Permission("Item.Cancel");

    ItemGroup<? extends Item> getParent();

    String getName();

    String getFullName();

    String getFullDisplayName();

    /** URL relative to the root, ending in "/". */
    String getUrl();

    /** The names from below {@code group} down to this item, joined by "/"; the full name if not inside it. */
    String getRelativeNameFrom(ItemGroup<?> group);
}
