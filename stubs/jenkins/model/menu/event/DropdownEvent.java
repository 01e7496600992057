/* Stand-in of the host CI server, not the real one: only what this project calls. */
package jenkins.model.menu.event;

import hudson.model.Action;
import java.util.List;

public final class DropdownEvent implements Event {
    private final List<Action> actions;

    private DropdownEvent(List<Action> actions) {
        this.actions = actions;
    }

    public static DropdownEvent of(List<Action> actions) {
        return new DropdownEvent(actions);
    }

    public List<Action> getActions() {
        return actions;
    }
}
