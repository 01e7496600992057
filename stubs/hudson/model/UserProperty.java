/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

/** Data a user keeps; stored on the {@link User}. */
public abstract class UserProperty {
    protected User user;
}
