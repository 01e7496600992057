/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import hudson.security.ACL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A user of the host, with the properties kept while the host runs. */
public class User implements ModelObject {
    private static final Map<String, User> ALL = new ConcurrentHashMap<>();
    private static final IdStrategy ID_STRATEGY = new IdStrategy();
    private final String id;
    private final String fullName;
    private final List<UserProperty> properties = new CopyOnWriteArrayList<>();

    private User(String id, String fullName) {
        this.id = id;
        this.fullName = fullName;
    }

    public static User getOrCreate(String id, String fullName) {
        return ALL.computeIfAbsent(id.toLowerCase(Locale.ROOT), k -> new User(id, fullName == null ? id : fullName));
    }

    /** The user of the current request or authentication; null when anonymous or the system. */
    public static User current() {
        String who = ACL.current();
        return who == null || who.equals(ACL.SYSTEM2) ? null : getOrCreate(who, null);
    }

    public static IdStrategy idStrategy() {
        return ID_STRATEGY;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return fullName;
    }

    public <T extends UserProperty> T getProperty(Class<T> type) {
        return properties.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /** Adds the property, replacing one of the same class. */
    public void addProperty(UserProperty property) {
        properties.removeIf(p -> p.getClass() == property.getClass());
        property.user = this;
        properties.add(property);
    }

    public List<UserProperty> getAllProperties() {
        return new ArrayList<>(properties);
    }

    public PreferencesPage getPreferences() {
        return new PreferencesPage(this);
    }

    /** User ids compare case-insensitively. */
    public static class IdStrategy {
        public boolean equals(String a, String b) {
            return a.equalsIgnoreCase(b);
        }
    }
}
