/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model.queue;

public abstract class CauseOfBlockage {
    public abstract String getShortDescription();

    public static CauseOfBlockage fromMessage(String message) {
        return new CauseOfBlockage() {
            @Override
            public String getShortDescription() {
                return message;
            }
        };
    }
}
