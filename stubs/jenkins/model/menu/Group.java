/* Stand-in of the host CI server, not the real one: only what this project calls. */
package jenkins.model.menu;

/** Where an action sits in the app bar; lower orders come first. */
public final class Group {
    public static final Group FIRST_IN_MENU = new Group(0);
    public static final Group IN_MENU = new Group(100);
    private final int order;

    private Group(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
