/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.security;

public interface AccessControlled {
    ACL getACL();

    default boolean hasPermission(Permission permission) {
        return getACL().hasPermission(permission);
    }

    default void checkPermission(Permission permission) {
        if (!hasPermission(permission)) {
            throw new AccessDeniedException(ACL.current() + " is missing the " + permission.id() + " permission");
        }
    }
}
