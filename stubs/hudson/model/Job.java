/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** A job with its builds. */
public class Job extends AbstractItem implements Queue.Task {
    private final List<Run<?, ?>> builds = new ArrayList<>();

    public Job(ItemGroup<? extends Item> parent, String name, String displayName) {
        super(parent, name, displayName);
    }

    /** The builds, newest first. */
    public synchronized List<Run<?, ?>> getBuilds() {
        return new ArrayList<>(builds);
    }

    synchronized void addBuild(Run<?, ?> run) {
        builds.add(run);
        builds.sort(Comparator.comparingInt((Run<?, ?> r) -> r.getNumber()).reversed());
    }

    @Override
    public boolean hasReadPermission() {
        return hasPermission(READ);
    }
}
