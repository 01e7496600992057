/* Stand-in of the host CI server, not the real one: only what this project calls. */
package org.kohsuke.stapler.verb;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Only GET requests may call the annotated do-method. */
@Retention(RetentionPolicy.RUNTIME)
public @interface GET {
}
