/*
 * Supplies the localized strings for the dashboard from one shared resource bundle. Each message
 * key has two static accessors. The plain one formats the message right away into a String. The
 * one whose name starts with an underscore returns a Localizable, which holds the key and its
 * arguments and formats them later. Keys that take an argument pass it to the message pattern as
 * its only parameter.
 */
package jenkins.model.dashboard;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * Localized resources.
 */
@Restricted(NoExternalUse.class)
public class Messages {

    /**
     * Looked up once from this class. Every accessor below formats against this same bundle, so
     * all keys must be defined there.
     */
    private static final ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    public static String DashboardUserProperty_DisplayName() {
        return holder.format("DashboardUserProperty.DisplayName");
    }

    /**
     * Builds the message only when the Localizable is rendered, so it can be shown in the locale
     * in effect at that time.
     */
    public static Localizable _DashboardUserProperty_DisplayName() {
        return new Localizable(holder, "DashboardUserProperty.DisplayName");
    }

    public static String DashboardUserProperty_ItemsPerPage_AllAtOnce() {
        return holder.format("DashboardUserProperty.ItemsPerPage.AllAtOnce");
    }

    public static Localizable _DashboardUserProperty_ItemsPerPage_AllAtOnce() {
        return new Localizable(holder, "DashboardUserProperty.ItemsPerPage.AllAtOnce");
    }

    public static String RecentTab_LessThanAMinute() {
        return holder.format("RecentTab.LessThanAMinute");
    }

    public static Localizable _RecentTab_LessThanAMinute() {
        return new Localizable(holder, "RecentTab.LessThanAMinute");
    }

    public static String DashboardUserProperty_DefaultTab_Default() {
        return holder.format("DashboardUserProperty.DefaultTab.Default");
    }

    public static Localizable _DashboardUserProperty_DefaultTab_Default() {
        return new Localizable(holder, "DashboardUserProperty.DefaultTab.Default");
    }

    public static String Dashboard_Views() {
        return holder.format("Dashboard.Views");
    }

    public static Localizable _Dashboard_Views() {
        return new Localizable(holder, "Dashboard.Views");
    }

    /**
     * arg1 is handed to the pattern unchanged; how it is formatted depends on the placeholder in
     * the bundle's text.
     */
    public static String DashboardUserProperty_DefaultTab_DefaultNamed(Object arg1) {
        return holder.format("DashboardUserProperty.DefaultTab.DefaultNamed", arg1);
    }

    public static Localizable _DashboardUserProperty_DefaultTab_DefaultNamed(Object arg1) {
        return new Localizable(holder, "DashboardUserProperty.DefaultTab.DefaultNamed", arg1);
    }

    public static String RecentTab_DisplayName() {
        return holder.format("RecentTab.DisplayName");
    }

    public static Localizable _RecentTab_DisplayName() {
        return new Localizable(holder, "RecentTab.DisplayName");
    }

    public static String AllTab_DisplayName() {
        return holder.format("AllTab.DisplayName");
    }

    public static Localizable _AllTab_DisplayName() {
        return new Localizable(holder, "AllTab.DisplayName");
    }

    public static String Dashboard_DisplayName() {
        return holder.format("Dashboard.DisplayName");
    }

    public static Localizable _Dashboard_DisplayName() {
        return new Localizable(holder, "Dashboard.DisplayName");
    }

    /**
     * RecentTab passes the running-build count here, as the tooltip text of its badge.
     */
    public static String RecentTab_RunningBadge(Object arg1) {
        return holder.format("RecentTab.RunningBadge", arg1);
    }

    public static Localizable _RecentTab_RunningBadge(Object arg1) {
        return new Localizable(holder, "RecentTab.RunningBadge", arg1);
    }

    /**
     * Takes one argument that is filled into the pattern, like the other parameterized keys.
     */
    public static String DashboardUserProperty_ItemsPerPage_Default(Object arg1) {
        return holder.format("DashboardUserProperty.ItemsPerPage.Default", arg1);
    }

    public static Localizable _DashboardUserProperty_ItemsPerPage_Default(Object arg1) {
        return new Localizable(holder, "DashboardUserProperty.ItemsPerPage.Default", arg1);
    }

}
