/* Stand-in of the host CI server, not the real one: only what this project calls. */
package jenkins.model;

import hudson.ExtensionList;
import hudson.model.Computer;
import hudson.model.ComputerSet;
import hudson.model.Descriptor;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.ModifiableItemGroup;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.User;
import hudson.model.View;
import hudson.model.ViewGroup;
import hudson.model.labels.LabelAtom;
import hudson.search.Search;
import hudson.search.SearchableModelObject;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.AccessDeniedException;
import hudson.security.Permission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The root of the host: top-level items, views, agents, the queue and the overall permissions. */
public class Jenkins implements ModifiableItemGroup<Item>, ViewGroup, AccessControlled, SearchableModelObject {
    public static final Permission READ = new Permission("Overall.Read");
    private static volatile Jenkins instance;
    private final List<Item> items = new CopyOnWriteArrayList<>();
    private final List<View> views = new CopyOnWriteArrayList<>();
    private final List<Computer> computers = new CopyOnWriteArrayList<>();
    private final Queue queue = new Queue();
    private final ACL acl = new ACL();

    public Jenkins() {
        instance = this;
    }

    public static Jenkins get() {
        Jenkins j = instance;
        if (j == null) {
            throw new IllegalStateException("the host has not started");
        }
        return j;
    }

    @Override
    public String getDisplayName() {
        return "Jenkins";
    }

    @Override
    public String getFullName() {
        return "";
    }

    @Override
    public String getFullDisplayName() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public Collection<Item> getItems() {
        // Every top-level item is returned, whatever the current user may read, while the host's
        // method leaves out items without Item.READ.
        return items;
    }

    @Override
    public void add(Item item) {
        items.add(item);
    }

    /** Every item at any depth that is of the given type. */
    public <T extends Item> List<T> getAllItems(Class<T> type) {
        // Collects every match regardless of permissions, while the host's version returns only
        // items the current user can read.
        List<T> all = new ArrayList<>();
        collect(this, type, all);
        return all;
    }

    private static <T extends Item> void collect(ItemGroup<?> group, Class<T> type, List<T> all) {
        for (Item item : group.getItems()) {
            if (type.isInstance(item)) {
                all.add(type.cast(item));
            }
            if (item instanceof ItemGroup<?> inner) {
                collect(inner, type, all);
            }
        }
    }

    /** The item of that full name and type, or null. */
    public <T extends Item> T getItemByFullNameOrNull(String fullName, Class<T> type) {
        ItemGroup<?> group = this;
        Item item = null;
        for (String name : fullName.split("/")) {
            item = group == null ? null : group.getItem(name);
            group = item instanceof ItemGroup<?> inner ? inner : null;
        }
        return type.isInstance(item) ? type.cast(item) : null;
    }

    @Override
    public Collection<View> getViews() {
        return views;
    }

    @Override
    public Search getSearch() {
        return new Search(this);
    }

    @Override
    public String getSearchUrl() {
        return "search/";
    }

    public Queue getQueue() {
        return queue;
    }

    public Computer[] getComputers() {
        // Computers come back in the order they were added, while the host sorts them by name with
        // the built-in one first.
        return computers.toArray(new Computer[0]);
    }

    public void addComputer(Computer computer) {
        computers.add(computer);
    }

    public Computer getComputer(String name) {
        return computers.stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
    }

    public List<Node> getNodes() {
        return computers.stream().map(Computer::getNode).toList();
    }

    public LabelAtom getLabelAtom(String name) {
        // Each call builds a new atom, while the host caches one atom per name and returns that
        // same instance.
        return name == null ? null : new LabelAtom(name);
    }

    /** The computers page, {@code computer/}. */
    public ComputerSet getComputer() {
        checkPermission(READ);
        return new ComputerSet();
    }

    /** The current user's pages, {@code me/}. */
    public User getMe() {
        User user = User.current();
        if (user == null) {
            throw new AccessDeniedException("anonymous has no user pages");
        }
        return user;
    }

    /** The registered descriptor with that id (its class name), for {@code descriptorByName/<id>/}. */
    public Descriptor<?> getDescriptorByName(String id) {
        return ExtensionList.lookup(Descriptor.class).stream().filter(d -> d.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public ACL getACL() {
        return acl;
    }
}
