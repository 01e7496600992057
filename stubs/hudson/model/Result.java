/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

public enum Result {
    SUCCESS(BallColor.BLUE), UNSTABLE(BallColor.YELLOW), FAILURE(BallColor.RED), NOT_BUILT(BallColor.NOTBUILT), ABORTED(BallColor.ABORTED);

    public final BallColor color;

    Result(BallColor color) {
        this.color = color;
    }
}
