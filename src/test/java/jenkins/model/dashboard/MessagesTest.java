/*
 * Calls every public static String method of both Messages classes by reflection, passing "x" for
 * each parameter, and asserts that the text is not blank. It then checks that the default-tab
 * label wraps its argument, so "Recent" gives "Default (Recent)".
 */
package jenkins.model.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void everyMessageHasItsKey() throws Exception {
        for (Class<?> messages : new Class<?>[] {Messages.class, jenkins.model.queue.Messages.class}) {
            for (Method m : messages.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == String.class) {
                    Object[] args = new Object[m.getParameterCount()];
                    Arrays.fill(args, "x");
                    String text = (String) m.invoke(null, args);
                    assertFalse(text.isBlank(), m.getName());
                }
            }
        }
        assertEquals("Default (Recent)", Messages.DashboardUserProperty_DefaultTab_DefaultNamed("Recent"));
    }
}
