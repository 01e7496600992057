/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

/** Describes a kind of object; by default, the class it is nested in. */
public abstract class Descriptor<T> {
    public abstract String getDisplayName();

    public String getId() {
        return getClass().getName();
    }

    public Class<?> getDescribedClass() {
        return getClass().getEnclosingClass();
    }
}
