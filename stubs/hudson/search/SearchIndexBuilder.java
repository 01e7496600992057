/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.search;

import hudson.model.ItemGroup;

/** Builds the search of an object; with no item group added it finds nothing. */
public class SearchIndexBuilder {
    private ItemGroup<?> group;

    public SearchIndexBuilder add(ItemGroup<?> group) {
        this.group = group;
        return this;
    }

    public Search make() {
        return new Search(group);
    }
}
