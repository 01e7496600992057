/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model.labels;

import hudson.model.Label;
import jenkins.model.Jenkins;

public class LabelAtom extends Label {
    public LabelAtom(String name) {
        super(name);
    }

    /** Whether this is the name of a node. */
    public boolean isSelfLabel() {
        return Jenkins.get().getNodes().stream().anyMatch(n -> n.getNodeName().equals(getName()));
    }
}
