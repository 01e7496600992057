/* Stand-in of the host CI server, not the real one: only what this project calls. */
package org.kohsuke.stapler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class ResponseImpl extends HttpServletResponseWrapper implements StaplerResponse2 {
    /**
     * The Stapler argument is ignored here, while the real response keeps it.
     */
    public ResponseImpl(Stapler stapler, HttpServletResponse response) {
        super(response);
    }

    @Override
    public OutputStream getCompressedOutputStream(HttpServletRequest req) throws IOException {
        String accept = req.getHeader("Accept-Encoding");
        if (accept == null || !accept.contains("gzip")) {
            return getOutputStream();
        }
        setHeader("Content-Encoding", "gzip");
        return new GZIPOutputStream(getOutputStream());
    }
}
