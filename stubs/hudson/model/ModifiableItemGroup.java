/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

public interface ModifiableItemGroup<T extends Item> extends ItemGroup<T> {
    void add(T item);
}
