/* Stand-in of the host CI server, not the real one: only what this project calls. */
package jenkins.model.menu.event;

/** What an app bar action does when chosen. */
public interface Event {
}
