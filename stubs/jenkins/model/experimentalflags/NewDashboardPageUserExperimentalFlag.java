/* Stand-in of the host CI server, not the real one: only what this project calls. */
package jenkins.model.experimentalflags;

import jenkins.util.SystemProperties;

/** The new dashboard page: off unless the system property of this class's name is "true". */
public class NewDashboardPageUserExperimentalFlag {
    public boolean getFlagValue() {
        return SystemProperties.getBoolean(NewDashboardPageUserExperimentalFlag.class.getName());
    }
}
