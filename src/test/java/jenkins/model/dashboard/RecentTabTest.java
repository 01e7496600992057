/*
 * Checks RecentTab's static helpers for rough time spans, ETag matching and the viewer's
 * involvement in a run. It then builds a job, queued items and an agent to check the badge, the
 * cap and ranking of the queued list, and collapsing outside a request.
 */
package jenkins.model.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import hudson.model.AllView;
import hudson.model.Cause;
import hudson.model.Computer;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.User;
import hudson.scm.ChangeLogSet;
import hudson.security.ACL;
import hudson.security.ACLContext;
import java.util.List;
import java.util.Set;
import jenkins.model.Jenkins;
import jenkins.scm.RunWithSCM;
import org.junit.jupiter.api.Test;

/** Time spans, ETag matching, collapsing, involvement and ranking of the Recent tab. */
class RecentTabTest {
    private static final String USER = "recent-user";

    /** A build with a change by the user, who is not among its culprits. */
    private static final class NotCulprit extends Run<Job, NotCulprit> implements RunWithSCM<Job, NotCulprit> {
        NotCulprit(Job job) {
            super(job, 9, 0, List.of());
        }

        @Override
        public List<ChangeLogSet<? extends ChangeLogSet.Entry>> getChangeSets() {
            return List.of(new ChangeLogSet<>(List.of(new ChangeLogSet.Entry() {
                @Override public User getAuthor() { return User.getOrCreate(USER, null); }
            })));
        }

        @Override public Set<String> getCulpritIds() { return Set.of("someone"); }
        @Override public boolean shouldCalculateCulprits() { return false; }
    }

    @Test
    void roughTimeSpansAndEtagMatches() {
        long[] minutes = {-5, 0, 7, 37, 59, 119, 3000};
        List<String> spans = List.of("less than a minute", "less than a minute", "7 min", "35 min", "55 min", "1 hr", "2 days");
        for (int i = 0; i < minutes.length; i++) {
            // Each value adds 59,999 ms, just under the next minute. -5 and 0 give less than a
            // minute and 7 stays 7 min, while 37 shows as 35 min and 59 as 55 min. 119 shows as 1
            // hr, and 3000 minutes, which is 50 hours, as 2 days.
            assertEquals(spans.get(i), RecentTab.roughTimeSpan(minutes[i] * 60_000 + 59_999));
        }
        // A W/ weak prefix is ignored on either side, a comma list matches if any tag does, and *
        // matches any tag; a differing tag or a null header does not match.
        assertEquals(List.of(true, true, true, true, false, false), List.of(RecentTab.matchesAny("W/\"a\"", "\"a\""),
                RecentTab.matchesAny("\"a\"", "W/\"a\""), RecentTab.matchesAny("\"b\", W/\"a\"", "\"a\""),
                RecentTab.matchesAny("*", "\"a\""), RecentTab.matchesAny("\"b\"", "\"a\""), RecentTab.matchesAny(null, "\"a\"")));
    }

    @Test
    void involvementAndRankingPutTheViewersRunsFirst() {
        Jenkins jenkins = new Jenkins();
        jenkins.getViews().add(new AllView("all", jenkins));
        Job job = new Job(jenkins, "job", null);
        jenkins.add(job);
        job.getACL().grant(Item.READ, List.of(USER));
        // started is not completed and was started by USER, who also authored a change in it, and
        // it gets STARTED rather than CHANGES.
        Run.Build started = new Run.Build(job, 1, 0, List.of(new Cause.UserIdCause(USER)));
        started.setChangeAuthors(List.of(USER));
        Run.Build changed = new Run.Build(job, 2, 0, List.of());
        changed.setChangeAuthors(List.of("other", USER));
        changed.complete(Result.SUCCESS, 1);
        NotCulprit notCulprit = new NotCulprit(job);
        // Taken before completion, NotCulprit gives CHANGES from its change author; once completed
        // it gives NONE, since USER is not among its culprit ids.
        RecentTab.Involvement running = RecentTab.involvement(notCulprit, USER);
        notCulprit.complete(Result.SUCCESS, 1);
        assertEquals(List.of("STARTED", "CHANGES", "NONE", "CHANGES", "NONE"), List.of(RecentTab.involvement(started, USER),
                RecentTab.involvement(changed, USER), RecentTab.involvement(changed, null), running,
                RecentTab.involvement(notCulprit, USER)).stream().map(Enum::name).toList());

        // LIMIT + 5 items are queued in all, and every tenth id is caused by USER.
        for (int id = 1; id <= RecentTab.LIMIT + 5; id++) {
            List<Cause> causes = id % 10 == 0 ? List.of(new Cause.UserIdCause(USER)) : List.of();
            jenkins.getQueue().add(new Queue.BuildableItem(job, id, 0, causes, null, null, false, false));
        }
        RecentTab tab = new RecentTab(Dashboard.of(jenkins));
        try (ACLContext ignored = ACL.as2(USER)) {
            assertNull(tab.getBadge(), "no badge when nothing runs");
            RecentTab.Model model = tab.getModel();
            // The queued list holds at most LIMIT entries, while queuedCount counts all of them.
            assertEquals(List.of(RecentTab.LIMIT, RecentTab.LIMIT + 5), List.of(model.queued().size(), model.queuedCount()));
            // USER's items 10 to 50 come first, then the rest by id, starting from 1.
            assertEquals(List.of(10L, 20L, 30L, 40L, 50L, 1L, 2L), model.queued().stream().limit(7).map(e -> e.value().getId()).toList());
            Computer computer = new Computer(new Node("agent", null), 1, true, null, false, true);
            jenkins.addComputer(computer);
            computer.getAllExecutors().get(0).start(started);
            // Once started runs on an executor of the agent, the badge reads 1.
            assertEquals("1", tab.getBadge().getText());
        }
        List<Integer> three = List.of(1, 2, 3);
        // A list of three is returned as the same instance, while a list of four is cut to three
        // outside a request.
        assertSame(three, tab.shown("queued", three), "three are shown whole");
        assertEquals(three, tab.shown("queued", List.of(1, 2, 3, 4)), "collapsed outside a request");
    }
}
