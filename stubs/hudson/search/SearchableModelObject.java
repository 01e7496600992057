/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.search;

import hudson.model.ModelObject;

public interface SearchableModelObject extends ModelObject {
    Search getSearch();

    String getSearchUrl();
}
