/* Stand-in of the host CI server, not the real one: only what this project calls. */
package org.kohsuke.stapler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.OutputStream;

public interface StaplerResponse2 extends HttpServletResponse {
    /** The body stream, gzip-compressed when the request accepts it. */
    OutputStream getCompressedOutputStream(HttpServletRequest req) throws IOException;
}
