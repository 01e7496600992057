/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

public interface Describable<T> {
    Descriptor<T> getDescriptor();
}
