/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson;

import org.jvnet.localizer.ResourceBundleHolder;

public final class Messages {
    private static final ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    private Messages() {
    }

    public static String Util_minute(Object arg1) {
        return holder.format("Util.minute", arg1);
    }

    public static String Util_hour(Object arg1) {
        return holder.format("Util.hour", arg1);
    }

    public static String Util_day(Object arg1) {
        return holder.format("Util.day", arg1);
    }
}
