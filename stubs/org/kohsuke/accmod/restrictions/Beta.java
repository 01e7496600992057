/* Stand-in of the host CI server, not the real one: only what this project calls. */
package org.kohsuke.accmod.restrictions;

public final class Beta {
}
