/* Stand-in of the host CI server, not the real one: only what this project calls. */
package jenkins.model;

import hudson.model.Queue;
import hudson.model.queue.SubTask;

public interface IExecutor {
    boolean isIdle();

    Queue.Executable getCurrentExecutable();

    SubTask getParentTask();

    long getElapsedTime();

    boolean isLikelyStuck();

    boolean hasStopPermission();
}
