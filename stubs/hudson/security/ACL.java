/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.security;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Grants permissions to user ids ("anonymous" for requests without a user); the system has all. */
public class ACL {
    public static final String SYSTEM2 = "SYSTEM";
    public static final String ANONYMOUS = "anonymous";
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
    private final Map<Permission, Set<String>> grants = new HashMap<>();

    /** Runs as {@code principal} (a user id, {@link #SYSTEM2}, or null for anonymous) until closed. */
    public static ACLContext as2(String principal) {
        String previous = CURRENT.get();
        CURRENT.set(principal);
        return () -> CURRENT.set(previous);
    }

    /** The current principal, or null for anonymous. */
    public static String current() {
        return CURRENT.get();
    }

    public ACL grant(Permission permission, Collection<String> ids) {
        Set<String> to = grants.computeIfAbsent(permission, p -> new HashSet<>());
        ids.forEach(id -> to.add(id.toLowerCase(Locale.ROOT)));
        return this;
    }

    public boolean hasPermission(Permission permission) {
        String who = current();
        return SYSTEM2.equals(who) || grants.getOrDefault(permission, Set.of())
                .contains(who == null ? ANONYMOUS : who.toLowerCase(Locale.ROOT));
    }
}
