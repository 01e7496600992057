/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import jenkins.model.menu.Group;
import jenkins.model.menu.event.Event;
import jenkins.model.menu.event.LinkEvent;

public interface Action extends ModelObject {
    String getIconFileName();

    String getUrlName();

    default Group getGroup() {
        return Group.IN_MENU;
    }

    default Event getEvent() {
        return LinkEvent.of(getUrlName());
    }
}
