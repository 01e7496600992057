/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import java.util.Collection;

public interface ViewGroup {
    Collection<View> getViews();

    /** The first view, or null. */
    default View getPrimaryView() {
        return getViews().stream().findFirst().orElse(null);
    }

    /** The page of the group is its primary view's. */
    default Object getStaplerFallback() {
        return getPrimaryView();
    }

    String getUrl();

    default View getView(String name) {
        return getViews().stream().filter(v -> v.getViewName().equals(name)).findFirst().orElse(null);
    }
}
