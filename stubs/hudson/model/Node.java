/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import hudson.model.labels.LabelAtom;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import jenkins.model.Jenkins;

/** An agent with its labels. */
public class Node {
    private final String name;
    private final String labelString;

    public Node(String name, String labelString) {
        this.name = name;
        this.labelString = labelString == null ? "" : labelString;
    }

    public String getNodeName() {
        return name;
    }

    public Computer toComputer() {
        return Jenkins.get().getComputer(name);
    }

    /** The labels of this node, its self label included. */
    public Set<LabelAtom> getAssignedLabels() {
        Set<LabelAtom> labels = new LinkedHashSet<>();
        Arrays.stream(labelString.split("\\s+")).filter(s -> !s.isEmpty()).forEach(s -> labels.add(new LabelAtom(s)));
        labels.add(new LabelAtom(name));
        return labels;
    }
}
