/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model.queue;

import hudson.model.Queue;
import jenkins.model.queue.ITask;

public interface SubTask extends ITask {
    /** The task this one is part of; a task owns itself. */
    Queue.Task getOwnerTask();
}
