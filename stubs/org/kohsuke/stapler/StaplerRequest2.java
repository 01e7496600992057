/* Stand-in of the host CI server, not the real one: only what this project calls. */
package org.kohsuke.stapler;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.http.HttpServletRequest;
import java.util.List;

public interface StaplerRequest2 extends HttpServletRequest {
    /** The objects walked for this request, outermost first. */
    List<Ancestor> getAncestors();

    /** The Jelly view {@code name} of {@code it}'s class or a superclass, or null. */
    RequestDispatcher getView(Object it, String name);
}
