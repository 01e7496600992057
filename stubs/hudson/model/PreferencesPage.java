/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import hudson.ExtensionList;
import hudson.model.userproperty.UserPropertyCategory;
import jakarta.servlet.ServletException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.RequestImpl;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/** The user's preferences page, {@code me/preferences/}: the forms of the enabled preference properties. */
public class PreferencesPage implements ModelObject {
    private final User user;

    PreferencesPage(User user) {
        this.user = user;
    }

    @Override
    public String getDisplayName() {
        return "Preferences";
    }

    static List<UserPropertyDescriptor> descriptors() {
        UserPropertyCategory preferences = UserPropertyCategory.get(UserPropertyCategory.Preferences.class);
        return ExtensionList.lookup(UserPropertyDescriptor.class).stream()
                .filter(d -> d.isEnabled() && d.getUserPropertyCategory() == preferences).toList();
    }

    public void doIndex(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException, ServletException {
        rsp.setContentType("text/html;charset=UTF-8");
        PrintWriter out = rsp.getWriter();
        out.print("<html><body><h1>Preferences</h1><form method=\"post\" action=\"configSubmit\">");
        for (UserPropertyDescriptor descriptor : descriptors()) {
            URL config = RequestImpl.findView(descriptor.getDescribedClass(), "config.jelly");
            if (config != null) {
                req.setAttribute("descriptor", descriptor);
                req.setAttribute("instance", user.getProperty(descriptor.getDescribedClass().asSubclass(UserProperty.class)));
                out.print("<h2>" + descriptor.getDisplayName() + "</h2>");
                out.flush();
                new RequestImpl.JellyView(config, user).forward(req, rsp);
            }
        }
        out.print("<button type=\"submit\">Save</button></form></body></html>");
    }

    /** Builds each shown property from the form and stores it on the user. */
    public void doConfigSubmit(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException, ServletException {
        if (!req.getMethod().equals("POST")) {
            rsp.sendError(405);
            return;
        }
        try {
            for (UserPropertyDescriptor descriptor : descriptors()) {
                user.addProperty((UserProperty) bind(descriptor.getDescribedClass(), req));
            }
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
        rsp.sendRedirect(req.getContextPath() + "/me/preferences/");
    }

    /** A new instance through its {@link DataBoundConstructor}, then its {@link DataBoundSetter}s, from the form. */
    static Object bind(Class<?> type, StaplerRequest2 req) throws ReflectiveOperationException {
        Constructor<?> constructor = Arrays.stream(type.getConstructors())
                .filter(c -> c.isAnnotationPresent(DataBoundConstructor.class)).findFirst().orElseThrow();
        Object[] args = Arrays.stream(constructor.getParameters())
                .map(p -> convert(p.getType(), req.getParameter(p.getName()))).toArray();
        Object instance = constructor.newInstance(args);
        for (Method setter : type.getMethods()) {
            if (setter.isAnnotationPresent(DataBoundSetter.class) && setter.getParameterCount() == 1) {
                String name = setter.getName().substring(3);
                String value = req.getParameter(Character.toLowerCase(name.charAt(0)) + name.substring(1));
                if (value != null) {
                    setter.invoke(instance, convert(setter.getParameterTypes()[0], value));
                }
            }
        }
        return instance;
    }

    /**
     * Only int targets are converted here, with a missing or unparsable value giving 0; any other
     * parameter type gets the raw request string, or null when it is absent, whereas Stapler's own
     * data binding converts many more types, such as booleans and enums.
     */
    private static Object convert(Class<?> type, String value) {
        if (type == int.class) {
            try {
                return Integer.parseInt(value == null ? "0" : value.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return value;
    }
}
