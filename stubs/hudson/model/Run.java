/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import hudson.model.listeners.RunListener;
import hudson.scm.ChangeLogSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import jenkins.scm.RunWithSCM;

/** One build of a job; a running build is completed by {@link #complete}. */
public class Run<JobT extends Job, RunT extends Run<JobT, RunT>> implements Queue.Executable {
    private final JobT job;
    private final int number;
    private final long startTime;
    private final List<Cause> causes;
    private long duration;
    private long estimatedDuration;
    private Result result;

    protected Run(JobT job, int number, long startTime, List<Cause> causes) {
        this.job = job;
        this.number = number;
        this.startTime = startTime;
        this.causes = causes;
        job.addBuild(this);
    }

    @Override
    public JobT getParent() {
        return job;
    }

    public int getNumber() {
        return number;
    }

    public String getDisplayName() {
        return "#" + number;
    }

    public String getFullDisplayName() {
        return job.getFullDisplayName() + " #" + number;
    }

    public String getUrl() {
        return job.getUrl() + number + "/";
    }

    public String getExternalizableId() {
        return job.getFullName() + "#" + number;
    }

    public long getStartTimeInMillis() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public synchronized boolean isBuilding() {
        return result == null;
    }

    public synchronized Result getResult() {
        return result;
    }

    public BallColor getIconColor() {
        Result r = getResult();
        return r == null ? BallColor.NOTBUILT_ANIME : r.color;
    }

    public List<Cause> getCauses() {
        return causes;
    }

    @Override
    public long getEstimatedDuration() {
        return estimatedDuration;
    }

    public void setEstimatedDuration(long estimatedDuration) {
        this.estimatedDuration = estimatedDuration;
    }

    /** Finishes the build and tells the run listeners. */
    public void complete(Result result, long duration) {
        synchronized (this) {
            this.result = result;
            this.duration = duration;
        }
        RunListener.fireCompleted(this);
    }

    @Override
    public String toString() {
        return getFullDisplayName();
    }

    /** A build of a plain job, with the ids of the authors of its changes. */
    public static final class Build extends Run<Job, Build> implements RunWithSCM<Job, Build> {
        private List<String> changeAuthors = List.of();

        public Build(Job job, int number, long startTime, List<Cause> causes) {
            super(job, number, startTime, causes);
        }

        public void setChangeAuthors(List<String> changeAuthors) {
            this.changeAuthors = changeAuthors;
        }

        /** One change set with a change by each author. */
        @Override
        public List<ChangeLogSet<? extends ChangeLogSet.Entry>> getChangeSets() {
            return List.of(new ChangeLogSet<>(changeAuthors.stream().map(id -> new ChangeLogSet.Entry() {
                @Override
                public User getAuthor() {
                    return User.getOrCreate(id, null);
                }
            }).toList()));
        }

        /** The authors of the changes. */
        @Override
        public Set<String> getCulpritIds() {
            return new LinkedHashSet<>(changeAuthors);
        }

        /** Culprits are still to be calculated while the build runs. */
        @Override
        public boolean shouldCalculateCulprits() {
            return isBuilding();
        }
    }
}
