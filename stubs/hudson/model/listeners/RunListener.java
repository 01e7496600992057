/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model.listeners;

import hudson.ExtensionList;
import hudson.model.Run;

/** An extension told about runs of the host. */
public abstract class RunListener<R extends Run<?, ?>> {
    public void onCompleted(R run) {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void fireCompleted(Run<?, ?> run) {
        for (RunListener listener : ExtensionList.lookup(RunListener.class)) {
            listener.onCompleted(run);
        }
    }
}
