/*
 * Supplies the localized strings for the queue overview from one shared resource bundle, in the
 * same form as the dashboard's Messages.
 */
package jenkins.model.queue;

import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * Localized resources.
 */
@Restricted(NoExternalUse.class)
public class Messages {

    private static final ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    public static String QueueOverview_DisplayName() {
        return holder.format("QueueOverview.DisplayName");
    }

}
