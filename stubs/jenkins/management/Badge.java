/* Stand-in of the host CI server, not the real one: only what this project calls. */
package jenkins.management;

public final class Badge {
    public enum Severity { INFO, WARNING, DANGER }

    private final String text;
    private final String tooltip;
    private final Severity severity;

    public Badge(String text, String tooltip, Severity severity) {
        this.text = text;
        this.tooltip = tooltip;
        this.severity = severity;
    }

    public String getText() {
        return text;
    }

    public String getTooltip() {
        return tooltip;
    }

    public Severity getSeverity() {
        return severity;
    }
}
