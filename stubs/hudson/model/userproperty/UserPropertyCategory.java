/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model.userproperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Groups user properties on the user's pages; one instance per class. */
public abstract class UserPropertyCategory {
    private static final Map<Class<?>, UserPropertyCategory> ALL = new ConcurrentHashMap<>();

    public static <T extends UserPropertyCategory> T get(Class<T> type) {
        return type.cast(ALL.computeIfAbsent(type, t -> {
            try {
                return (UserPropertyCategory) t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    public static class Preferences extends UserPropertyCategory {
    }
}
