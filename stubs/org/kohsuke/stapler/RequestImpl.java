/* Stand-in of the host CI server, not the real one: only what this project calls. */
package org.kohsuke.stapler;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.JellyException;
import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.TagLibrary;
import org.apache.commons.jelly.TagSupport;
import org.apache.commons.jelly.XMLOutput;
import org.dom4j.io.HTMLWriter;
import org.dom4j.io.OutputFormat;

public class RequestImpl extends HttpServletRequestWrapper implements StaplerRequest2 {
    final List<Ancestor> ancestors = new ArrayList<>();

    public RequestImpl(Stapler stapler, HttpServletRequest request) {
        super(request);
    }

    @Override
    public List<Ancestor> getAncestors() {
        return Collections.unmodifiableList(ancestors);
    }

    @Override
    public RequestDispatcher getView(Object it, String name) {
        URL url = findView(it.getClass(), name);
        return url == null ? null : new JellyView(url, it);
    }

    /** The view {@code name} beside the class or one of its superclasses, e.g. {@code a/b/C/rows.jelly}. */
    public static URL findView(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            URL url = Stapler.class.getClassLoader().getResource(c.getName().replace('.', '/').replace('$', '/') + "/" + name);
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    /** Renders a Jelly view with {@code it}, {@code request} and the request attributes as variables. */
    public record JellyView(URL url, Object it) implements RequestDispatcher {
        @Override
        public void forward(ServletRequest req, ServletResponse rsp) throws ServletException, IOException {
            JellyContext context = new JellyContext();
            // Only include is registered under jelly:stapler, while Stapler's own library there
            // defines many more tags, such as adjunct and contentType.
            context.registerTagLibrary("jelly:stapler", new TagLibrary() {
                {
                    registerTag("include", IncludeTag.class);
                }
            });
            context.setVariable("it", it);
            context.setVariable("request", req);
            for (String name : Collections.list(req.getAttributeNames())) {
                context.setVariable(name, req.getAttribute(name));
            }
            if (rsp.getContentType() == null) {
                rsp.setContentType("text/html;charset=UTF-8");
            }
            OutputFormat format = new OutputFormat();
            format.setSuppressDeclaration(true);
            HTMLWriter writer = new HTMLWriter(rsp.getWriter(), format);
            try {
                context.runScript(url, new XMLOutput(writer));
            } catch (JellyException e) {
                throw new ServletException(e);
            }
            writer.flush();
        }

        @Override
        public void include(ServletRequest req, ServletResponse rsp) throws ServletException, IOException {
            forward(req, rsp);
        }
    }

    /** {@code <st:include it="..." page="..."/>}: renders the view {@code page} of {@code it} in place. */
    public static class IncludeTag extends TagSupport {
        private Object it;
        private String page;

        public void setIt(Object it) {
            this.it = it;
        }

        public void setPage(String page) {
            this.page = page;
        }

        @Override
        public void doTag(XMLOutput output) throws JellyTagException {
            JellyContext child = context.newJellyContext();
            // This tag needs it to be set, and a null it fails at it.getClass(); Stapler's include
            // falls back to the current object when it is omitted.
            child.setVariable("it", it);
            try {
                child.runScript(findView(it.getClass(), page), output);
            } catch (JellyException e) {
                throw new JellyTagException(e);
            }
        }
    }
}
