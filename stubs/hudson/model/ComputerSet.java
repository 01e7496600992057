/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import java.util.Arrays;
import java.util.List;
import jenkins.model.Jenkins;
import jenkins.model.queue.QueueOverview;

/** The computers page, {@code computer/}. */
public class ComputerSet implements ModelObject {
    @Override
    public String getDisplayName() {
        return "Nodes";
    }

    /** The computers the current user may see. */
    public List<Computer> getComputers() {
        return Arrays.stream(Jenkins.get().getComputers()).filter(c -> c.hasPermission(Jenkins.READ)).toList();
    }

    public QueueOverview getQueue() {
        return new QueueOverview(this);
    }
}
