/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.security;

/** A permission check failed; the web framework answers 403. */
public class AccessDeniedException extends RuntimeException {
    public AccessDeniedException(String message) {
        super(message);
    }
}
