/*
 * What the queue overview reads from a task: its name, its URL and whether the current user may
 * read it.
 */
package jenkins.model.queue;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.Beta;

/**
 * A task that can be shown in the queue overview.
 */
@Restricted(Beta.class)
public interface ITask {

    /** The task's name including the names of the items it is in. */
    String getFullDisplayName();

    /** The task's URL relative to the root, ending in "/". */
    String getUrl();

    /** Whether the current user may read this task. */
    boolean hasReadPermission();
}
