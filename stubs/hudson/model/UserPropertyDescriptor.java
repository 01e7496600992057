/* Stand-in of the host CI server, not the real one: only what this project calls. */
package hudson.model;

import hudson.model.userproperty.UserPropertyCategory;

public abstract class UserPropertyDescriptor extends Descriptor<UserProperty> {
    /** The property a new user gets, or null for none. */
    public abstract UserProperty newInstance(User user);

    public boolean isEnabled() {
        return true;
    }

    public abstract UserPropertyCategory getUserPropertyCategory();
}
