/*
 * Attaches the Recent tab and the All tab to every dashboard.
 */
package jenkins.model.dashboard;

import hudson.Extension;
import hudson.model.Action;

import java.util.Collection;
import java.util.List;

import jenkins.model.Tab;
import jenkins.model.TransientActionFactory;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * Supplies the built-in {@link Tab Tabs} of each {@link Dashboard}.
 */
@Extension
@Restricted(NoExternalUse.class)
public class DashboardTabFactory extends TransientActionFactory<Dashboard> {

    @Override
    public Class<Dashboard> type() {
        return Dashboard.class;
    }

    @Override
    public Class<? extends Action> actionType() {
        return Tab.class;
    }

    @Override
    public Collection<? extends Action> createFor(Dashboard dashboard) {
        return List.of(new RecentTab(dashboard), new AllTab(dashboard));
    }
}
