/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import hudson.security.ACL;
import java.util.ArrayList;
import java.util.List;
import jenkins.model.IComputer;
import jenkins.model.Jenkins;
import hudson.security.AccessControlled;

/** The running side of a node: its executors, whether it is online or connecting and whether it accepts tasks. */
public class Computer implements IComputer, AccessControlled {
    private final Node node;
    private final List<Executor> executors = new ArrayList<>();
    private final boolean online;
    private final String offlineReason;
    private final boolean connecting;
    private final boolean acceptingTasks;

    public Computer(Node node, int executorCount, boolean online, String offlineReason, boolean connecting, boolean acceptingTasks) {
        this.node = node;
        this.online = online;
        this.offlineReason = offlineReason;
        this.connecting = connecting;
        this.acceptingTasks = acceptingTasks;
        for (int i = 0; i < executorCount; i++) {
            executors.add(new Executor(i));
        }
    }

    public Node getNode() {
        return node;
    }

    public List<Executor> getAllExecutors() {
        return executors;
    }

    @Override
    public List<Executor> getDisplayExecutors() {
        return executors;
    }

    @Override
    public String getName() {
        return node.getNodeName();
    }

    @Override
    public String getDisplayName() {
        return node.getNodeName();
    }

    @Override
    public String getUrl() {
        // The node name is not encoded here, unlike Jenkins, which encodes it in the computer URL.
        return "computer/" + node.getNodeName() + "/";
    }

    @Override
    public String getIcon() {
        return online ? "symbol-computer" : "symbol-computer-offline";
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOffline() {
        return !online;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public boolean isConnected() {
        return online;
    }

    @Override
    public boolean isAcceptingTasks() {
        return acceptingTasks;
    }

    @Override
    public String getOfflineCauseReason() {
        return offlineReason == null ? "" : offlineReason;
    }

    @Override
    public Object getOfflineCause() {
        return offlineReason;
    }

    @Override
    public int countExecutors() {
        return executors.size();
    }

    @Override
    public ACL getACL() {
        // Every computer shares the Jenkins-wide ACL here, unlike Jenkins, which asks its
        // authorization strategy for an ACL for each computer.
        return Jenkins.get().getACL();
    }
}
