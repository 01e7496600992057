/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import hudson.ExtensionList;
import hudson.search.Search;
import hudson.search.SearchIndexBuilder;
import hudson.search.SearchableModelObject;
import java.util.ArrayList;
import java.util.List;
import jenkins.model.ModelObjectWithContextMenu;
import jenkins.model.TransientActionFactory;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/** An object with actions: its own plus those of the registered {@link TransientActionFactory} extensions. */
public abstract class Actionable implements SearchableModelObject, ModelObjectWithContextMenu {
    private final List<Action> actions = new ArrayList<>();

    public List<Action> getActions() {
        return actions;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public <T extends Action> List<T> getActions(Class<T> type) {
        List<T> result = new ArrayList<>();
        actions.stream().filter(type::isInstance).map(type::cast).forEach(result::add);
        for (TransientActionFactory factory : ExtensionList.lookup(TransientActionFactory.class)) {
            if (factory.type().isInstance(this) && (type.isAssignableFrom(factory.actionType()) || factory.actionType().isAssignableFrom(type))) {
                for (Object action : factory.createFor(this)) {
                    if (type.isInstance(action)) {
                        result.add(type.cast(action));
                    }
                }
            }
        }
        // Jenkins returns this list wrapped as unmodifiable; this stub returns a plain ArrayList
        // that callers can change.
        return result;
    }

    @Override
    public String getSearchUrl() {
        return "";
    }

    @Override
    public Search getSearch() {
        return makeSearchIndex().make();
    }

    protected SearchIndexBuilder makeSearchIndex() {
        return new SearchIndexBuilder();
    }

    /** The actions shown in the app bar. */
    public List<Action> getAppBarActions() {
        return getActions(Action.class).stream().filter(a -> a.getIconFileName() != null).toList();
    }

    @Override
    public ContextMenu doContextMenu(StaplerRequest2 request, StaplerResponse2 response) {
        return new ContextMenu().addAppBarActions(getAppBarActions(), request);
    }
}
