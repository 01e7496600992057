/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import hudson.model.queue.SubTask;
import jenkins.model.IDisplayExecutor;
import jenkins.model.IExecutor;

/** One executor of a computer, idle or running a build. */
public class Executor implements IExecutor, IDisplayExecutor {
    private final int number;
    private volatile Run<?, ?> run;

    public Executor(int number) {
        this.number = number;
    }

    public void start(Run<?, ?> run) {
        this.run = run;
    }

    @Override
    public IExecutor getExecutor() {
        return this;
    }

    @Override
    public String getDisplayName() {
        return "#" + number;
    }

    @Override
    public String getUrl() {
        return "executors/" + number;
    }

    @Override
    public boolean isIdle() {
        Run<?, ?> r = run;
        return r == null || !r.isBuilding();
    }

    @Override
    public Queue.Executable getCurrentExecutable() {
        return isIdle() ? null : run;
    }

    @Override
    public SubTask getParentTask() {
        Queue.Executable executable = getCurrentExecutable();
        return executable == null ? null : executable.getParent();
    }

    @Override
    public long getElapsedTime() {
        return isIdle() ? 0 : System.currentTimeMillis() - run.getStartTimeInMillis();
    }

    /** Running for more than ten times the estimate. */
    @Override
    public boolean isLikelyStuck() {
        long estimate = isIdle() ? -1 : run.getEstimatedDuration();
        return estimate > 0 && getElapsedTime() > 10 * estimate;
    }

    /** The estimated time left, or -1 when nothing runs or nothing is estimated. */
    public long getEstimatedRemainingTimeMillis() {
        long estimate = isIdle() ? -1 : run.getEstimatedDuration();
        return estimate > 0 ? estimate - getElapsedTime() : -1;
    }

    @Override
    public boolean hasStopPermission() {
        return !isIdle() && run.getParent().hasPermission(Item.CANCEL);
    }
}
