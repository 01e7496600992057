/* Stand-in of the host CI server, not the real one: only what this project calls. */
package jenkins.util;

public final class SystemProperties {
    private SystemProperties() {
    }

    public static Integer getInteger(String name, int defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }

    public static Long getLong(String name, long defaultValue) {
        return Long.getLong(name, defaultValue);
    }

    public static boolean getBoolean(String name) {
        return Boolean.getBoolean(name);
    }
}
