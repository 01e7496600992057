/* Stand-in of the host CI server, not the real one: only what this project calls. */
package org.kohsuke.stapler;

import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.AccessDeniedException;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Serves an object graph: walks the URL through getters, {@code getDynamic} and {@code getStaplerFallback},
 * calls {@code do<Name>} methods and renders {@code <name>.jelly} views.
 */
public class Stapler extends HttpServlet {
    private static final ThreadLocal<RequestImpl> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<Stapler> CURRENT = new ThreadLocal<>();
    private final Object root;

    public Stapler(Object root) {
        this.root = root;
    }

    public static StaplerRequest2 getCurrentRequest2() {
        return REQUEST.get();
    }

    public static Stapler getCurrent() {
        return CURRENT.get();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        RequestImpl req = new RequestImpl(this, request);
        ResponseImpl rsp = new ResponseImpl(this, response);
        REQUEST.set(req);
        CURRENT.set(this);
        // sign-in stand-in: the user named in the Basic authorization header, with no password check
        try (ACLContext ignored = ACL.as2(userOf(request.getHeader("Authorization")))) {
            List<String> tokens = Arrays.stream(request.getRequestURI().split("/")).filter(t -> !t.isEmpty()).toList();
            dispatch(req, rsp, root, tokens);
        } catch (AccessDeniedException e) {
            rsp.sendError(403, e.getMessage());
        } finally {
            REQUEST.remove();
            CURRENT.remove();
        }
    }

    static String userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        return colon < 0 ? credentials : credentials.substring(0, colon);
    }

    private void dispatch(RequestImpl req, ResponseImpl rsp, Object node, List<String> tokens) throws IOException, ServletException {
        String url = "";
        int i = 0;
        while (true) {
            req.ancestors.add(new Ancestor(node, url));
            if (i == tokens.size()) {
                if (invoke(node, "doIndex", req, rsp)) {
                    return;
                }
                RequestDispatcher index = req.getView(node, "index.jelly");
                if (index != null) {
                    index.forward(req, rsp);
                    return;
                }
            } else {
                String token = tokens.get(i);
                String name = Character.toUpperCase(token.charAt(0)) + token.substring(1);
                if (invoke(node, "do" + name, req, rsp)) {
                    return;
                }
                RequestDispatcher view = req.getView(node, token + ".jelly");
                Method getter = method(node, "get" + name, 0);
                Method byName = method(node, "get" + name, 1);
                // Only a getDynamic(String) with one argument is found here, while Stapler calls
                // getDynamic(String, request, response).
                Method dynamic = method(node, "getDynamic", 1);
                Object child = null;
                int used = 1;
                if (getter != null) {
                    child = call(getter, node);
                } else if (byName != null && i + 1 < tokens.size()) {
                    child = call(byName, node, tokens.get(i + 1));
                    used = 2;
                } else if (view != null) {
                    view.forward(req, rsp);
                    return;
                } else if (dynamic != null) {
                    child = call(dynamic, node, token);
                }
                if (child != null) {
                    url += "/" + String.join("/", tokens.subList(i, i + used));
                    i += used;
                    node = child;
                    continue;
                }
                if (getter != null || byName != null || dynamic != null) {
                    rsp.sendError(404);
                    return;
                }
            }
            Method fallback = method(node, "getStaplerFallback", 0);
            Object next = fallback == null ? null : call(fallback, node);
            if (next == null) {
                rsp.sendError(404);
                return;
            }
            node = next;
        }
    }

    private static Method method(Object node, String name, int arity) {
        return Arrays.stream(node.getClass().getMethods())
                .filter(m -> m.getName().equals(name) && (arity < 0 || m.getParameterCount() == arity)
                        && (arity == 0 || name.startsWith("do") || m.getParameterTypes()[0] == String.class))
                .findFirst().orElse(null);
    }

    /** Calls the do-method {@code name}, binding request, response and {@code @QueryParameter} arguments. */
    private static boolean invoke(Object node, String name, RequestImpl req, ResponseImpl rsp) throws IOException, ServletException {
        Method m = method(node, name, -1);
        if (m == null) {
            return false;
        }
        // Only @GET is enforced; @POST and the other verb annotations that Stapler turns into 405
        // answers are not checked here.
        if (m.isAnnotationPresent(org.kohsuke.stapler.verb.GET.class) && !req.getMethod().equals("GET")) {
            rsp.sendError(405);
            return true;
        }
        Parameter[] parameters = m.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = parameters[i].getType();
            // Only the request, the response and String query parameters are filled. Stapler also
            // converts query parameters to other types and binds @AncestorInPath and submitted
            // forms, which all arrive as null here.
            args[i] = type.isInstance(req) ? req : type.isInstance(rsp) ? rsp
                    : parameters[i].isAnnotationPresent(QueryParameter.class) ? req.getParameter(parameters[i].getName()) : null;
        }
        Object result = call(m, node, args);
        if (result instanceof HttpResponse response) {
            response.generateResponse(req, rsp, node);
        }
        return true;
    }

    private static Object call(Method m, Object node, Object... args) throws IOException, ServletException {
        try {
            m.setAccessible(true);
            return m.invoke(node, args);
        } catch (IllegalAccessException e) {
            throw new ServletException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof IOException io) {
                throw io;
            }
            throw new ServletException(e.getCause());
        }
    }
}
