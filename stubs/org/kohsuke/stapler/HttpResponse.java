/* Stand-in of the host CI server, not the real one: only what this project calls. */
package org.kohsuke.stapler;

import jakarta.servlet.ServletException;
import java.io.IOException;

/** A do-method result that writes itself as the response. */
public interface HttpResponse {
    void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException, ServletException;
}
