/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.security;

/** Restores the previous authentication when closed. */
public interface ACLContext extends AutoCloseable {
    @Override
    void close();
}
