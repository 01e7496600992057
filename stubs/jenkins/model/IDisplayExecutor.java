/* Stand-in of the host CI server, not the real one: only what this project calls. */
package jenkins.model;

public interface IDisplayExecutor {
    IExecutor getExecutor();

    String getDisplayName();

    String getUrl();
}
