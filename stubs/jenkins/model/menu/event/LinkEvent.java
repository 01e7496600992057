/* Stand-in of the host CI server, not the real one: only what this project calls. */
package jenkins.model.menu.event;

public final class LinkEvent implements Event {
    private final String url;

    private LinkEvent(String url) {
        this.url = url;
    }

    public static LinkEvent of(String url) {
        return new LinkEvent(url);
    }

    public String getUrl() {
        return url;
    }
}
