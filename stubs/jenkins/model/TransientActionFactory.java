/* Stand-in of the host CI server, not the real one: only what this project calls. */
package jenkins.model;

import hudson.model.Action;
import java.util.Collection;

/** An extension that attaches actions to every object of {@link #type()}. */
public abstract class TransientActionFactory<T> {
    public abstract Class<T> type();

    public Class<? extends Action> actionType() {
        return Action.class;
    }

    public abstract Collection<? extends Action> createFor(T target);
}
