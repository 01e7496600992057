/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import hudson.search.Search;
import hudson.search.SearchableModelObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A folder of items with its own views; its page is its primary view's. */
public class Folder extends AbstractItem implements ModifiableItemGroup<Item>, ViewGroup, Describable<Folder>, SearchableModelObject {
    private final List<Item> items = new ArrayList<>();
    private final List<View> views = new ArrayList<>();

    public Folder(ItemGroup<? extends Item> parent, String name, String displayName) {
        super(parent, name, displayName);
    }

    @Override
    public Collection<Item> getItems() {
        return items;
    }

    @Override
    public void add(Item item) {
        items.add(item);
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
        return getUrl() + "search/";
    }

    @Override
    public Descriptor<Folder> getDescriptor() {
        return new Descriptor<>() {
            @Override
            public String getDisplayName() {
                return "Folder";
            }
        };
    }
}
