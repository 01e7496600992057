/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import java.util.Set;
import java.util.stream.Collectors;
import jenkins.model.Jenkins;

/** A label naming the nodes that carry it. */
public class Label {
    private final String name;

    public Label(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<Node> getNodes() {
        return Jenkins.get().getNodes().stream()
                .filter(n -> n.getAssignedLabels().stream().anyMatch(l -> l.getName().equals(name)))
                .collect(Collectors.toSet());
    }

    /** Executors of the online nodes. */
    public int getTotalExecutors() {
        return getNodes().stream().map(Node::toComputer).filter(c -> c != null && c.isOnline()).mapToInt(Computer::countExecutors).sum();
    }

    public int getBusyExecutors() {
        return (int) getNodes().stream().map(Node::toComputer).filter(c -> c != null && c.isOnline())
                .flatMap(c -> c.getAllExecutors().stream()).filter(e -> !e.isIdle()).count();
    }

    public int getIdleExecutors() {
        return getTotalExecutors() - getBusyExecutors();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Label l && l.name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
