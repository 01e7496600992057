/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import java.util.Collection;

public interface ViewGroup {
    View getPrimaryView();

    Collection<View> getViews();

    String getUrl();

    default View getView(String name) {
        return getViews().stream().filter(v -> v.getViewName().equals(name)).findFirst().orElse(null);
    }
}
