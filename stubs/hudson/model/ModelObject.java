/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

public interface ModelObject {
    String getDisplayName();
}
