/* Stand-in of the host CI server, not the real one: only what this project calls. */
package jenkins.model.menu.action;

import hudson.model.Action;
import jenkins.model.menu.Group;
import jenkins.model.menu.event.Event;
import jenkins.model.menu.event.LinkEvent;

/** An action whose link is taken relative to a base URL. */
public final class BaseUrlAction implements Action {
    private final Action action;
    private final String baseUrl;

    public BaseUrlAction(Action action, String baseUrl) {
        this.action = action;
        this.baseUrl = baseUrl;
    }

    @Override
    public String getIconFileName() {
        return action.getIconFileName();
    }

    @Override
    public String getDisplayName() {
        return action.getDisplayName();
    }

    @Override
    public String getUrlName() {
        return action.getUrlName() == null ? null : baseUrl + action.getUrlName();
    }

    @Override
    public Group getGroup() {
        return action.getGroup();
    }

    @Override
    public Event getEvent() {
        Event event = action.getEvent();
        return event instanceof LinkEvent link && link.getUrl() != null ? LinkEvent.of(baseUrl + link.getUrl()) : event;
    }
}
