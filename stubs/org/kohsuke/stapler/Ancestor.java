/* Stand-in of the host CI server, not the real one: only what this project calls. */
package org.kohsuke.stapler;

/** An object passed while walking the URL, with the URL at which it was reached. */
public record Ancestor(Object object, String url) {
    public Object getObject() {
        return object;
    }

    public String getUrl() {
        return url;
    }
}
