/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import hudson.security.ACL;

public abstract class AbstractItem implements Item {
    private final ItemGroup<? extends Item> parent;
    private final String name;
    private final String displayName;
    private final ACL acl = new ACL();

    protected AbstractItem(ItemGroup<? extends Item> parent, String name, String displayName) {
        this.parent = parent;
        this.name = name;
        this.displayName = displayName == null ? name : displayName;
    }

    @Override
    public ItemGroup<? extends Item> getParent() {
        return parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getFullName() {
        return parent instanceof Item item ? item.getFullName() + "/" + name : name;
    }

    @Override
    public String getFullDisplayName() {
        return parent instanceof Item item ? item.getFullDisplayName() + " » " + displayName : displayName;
    }

    @Override
    public String getUrl() {
        // The name goes into the URL unencoded and always under job/, unlike Jenkins, which
        // encodes it and takes the prefix from the parent group.
        return parent.getUrl() + "job/" + name + "/";
    }

    @Override
    public String getRelativeNameFrom(ItemGroup<?> group) {
        String relative = name;
        for (ItemGroup<?> p = parent; p != group; p = ((Item) p).getParent()) {
            if (!(p instanceof Item item)) {
                return getFullName();
            }
            relative = item.getName() + "/" + relative;
        }
        return relative;
    }

    @Override
    public ACL getACL() {
        return acl;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getFullName() + "]";
    }
}
