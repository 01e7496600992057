/* Stand-in of the host CI server, not the real one: only what this project calls. */
package org.kohsuke.stapler;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DataBoundSetter {
}
