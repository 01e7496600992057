/*
 * Keeps the completed runs of all jobs, newest completion first, for the Recent tab. After start,
 * a background thread gathers the runs of every job as the system; isLoading is true until it is
 * done. Runs that complete later are added by the run listener. getCompleted filters by the
 * dashboard's item prefix and by what the current user may read.
 */
package jenkins.model.dashboard;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.Run;
import hudson.model.listeners.RunListener;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

import jenkins.model.Jenkins;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * Recently completed runs of all jobs.
 */
@Restricted(NoExternalUse.class)
public final class RecentRuns {

    /** Newest completion first; the id keeps two runs that end at the same time apart. */
    private static final Comparator<Run<?, ?>> NEWEST_FIRST = Comparator
            .comparingLong((Run<?, ?> run) -> run.getStartTimeInMillis() + run.getDuration()).reversed()
            .thenComparing(Run::getExternalizableId);

    /** Created after NEWEST_FIRST, which its set needs. */
    private static final RecentRuns INSTANCE = new RecentRuns();

    private final ConcurrentSkipListSet<Run<?, ?>> completed = new ConcurrentSkipListSet<>(NEWEST_FIRST);

    private volatile boolean loading = true;

    private RecentRuns() {
    }

    @NonNull
    public static RecentRuns get() {
        return INSTANCE;
    }

    /** Whether the runs of all jobs are still being gathered. */
    public boolean isLoading() {
        return loading;
    }

    /** Gathers the completed runs of all jobs in the background. */
    public void start() {
        Thread thread = new Thread(this::load, "RecentRuns loader");
        thread.setDaemon(true);
        thread.start();
    }

    void load() {
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            for (Job job : Jenkins.get().getAllItems(Job.class)) {
                for (Run<?, ?> run : job.getBuilds()) {
                    if (!run.isBuilding()) {
                        completed.add(run);
                    }
                }
            }
        } finally {
            loading = false;
        }
    }

    /**
     * Up to {@code limit} completed runs, newest first, of the jobs whose full name starts with {@code itemPrefix}
     * and that the current user may see.
     */
    @NonNull
    public List<Run<?, ?>> getCompleted(int limit, @NonNull String itemPrefix) {
        return completed.stream()
                .filter(run -> run.getParent().getFullName().startsWith(itemPrefix)
                        && Dashboard.visible(run.getParent().getFullName(), Item.class) != null)
                .limit(limit)
                .toList();
    }

    /** Adds each run as it completes. */
    @Extension
    public static final class Listener extends RunListener<Run<?, ?>> {
        @Override
        public void onCompleted(Run<?, ?> run) {
            get().completed.add(run);
        }
    }
}
