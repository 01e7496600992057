/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class that {@link ExtensionList#scan} registers. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Extension {
}
