/* Stand-in of the host CI server, not the real one: only what this project calls. */
package jenkins.model;

import java.util.List;

public interface IComputer {
    String getName();

    String getDisplayName();

    String getUrl();

    String getIcon();

    boolean isOffline();

    boolean isConnecting();

    boolean isConnected();

    boolean isAcceptingTasks();

    String getOfflineCauseReason();

    Object getOfflineCause();

    int countExecutors();

    List<? extends IDisplayExecutor> getDisplayExecutors();
}
