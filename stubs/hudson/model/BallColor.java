/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import java.util.Locale;

public enum BallColor {
    BLUE("Success"), YELLOW("Unstable"), RED("Failed"), ABORTED("Aborted"), NOTBUILT("Not built"), NOTBUILT_ANIME("In progress");

    private final String description;

    BallColor(String description) {
        this.description = description;
    }

    public String getIconName() {
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    public String getDescription() {
        return description;
    }
}
