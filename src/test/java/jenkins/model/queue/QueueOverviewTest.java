/*
 * Tests the queue overview's JSON rendering against a Jenkins built in memory. Each test adds jobs
 * with their own readers, fills the queue with waiting, buildable and blocked items, and renders
 * as USER so that the item read checks apply to that user. The two-argument render first reads a
 * Snapshot as the system identity and then renders it as USER, so gathering and per-user filtering
 * run under different identities. REFRESH_MILLIS and MAX_QUEUE_ITEMS are static and outlive a
 * single test, so every change to them is undone in a finally block, and the cache test also calls
 * reset before and after.
 */
package jenkins.model.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import hudson.model.Computer;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.Label;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.queue.SubTask;
import hudson.security.ACL;
import hudson.security.ACLContext;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import jenkins.model.Jenkins;
import net.sf.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Search, state filter, snapshot cache, caps and read checks of the queue overview. */
class QueueOverviewTest {
    /**
     * The only identity the renders run as; a task whose item grants it no read is expected to
     * stay out of the output.
     */
    private static final String USER = "queue-user";

    /**
     * The display name gets a "Foo " prefix, which is why the search word foo matches every job
     * here, and Item.READ goes only to the listed users, so an empty list makes a job USER cannot
     * read.
     */
    private static Job job(Jenkins jenkins, String name, List<String> readers) {
        Job job = new Job(jenkins, name, "Foo " + name);
        jenkins.add(job);
        job.getACL().grant(Item.READ, readers);
        return job;
    }

    /**
     * The Calendar carries the end of the quiet period as epoch milliseconds, and the overview is
     * expected to report that value back as quietUntil.
     */
    private static Queue.Item waiting(Job job, long id, String why, long until) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(until);
        return new Queue.WaitingItem(job, id, 0, List.of(), why, null, calendar);
    }

    /**
     * ACL.as2 switches the current identity to USER for the render only; closing the ACLContext
     * restores the identity that was current before.
     */
    private static JSONObject render(QueueOverview.Snapshot snapshot, String q, String queueState) {
        try (ACLContext ignored = ACL.as2(USER)) {
            return QueueOverview.render(snapshot, QueueOverview.Search.of(q, queueState));
        }
    }

    /**
     * Snapshot.read runs as SYSTEM2, so the snapshot is gathered without the user's read limits,
     * and the nested render then applies them as USER.
     */
    private static JSONObject render(String q, String queueState) {
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            return render(QueueOverview.Snapshot.read(), q, queueState);
        }
    }

    /**
     * Takes one key from each queue entry in output order; opt gives null for an absent key, which
     * the quietUntil and why checks rely on.
     */
    private static List<Object> queue(JSONObject json, String key) {
        return json.getJSONArray("queue").stream().map(o -> ((JSONObject) o).opt(key)).toList();
    }

    @Test
    void searchWordsStateFilterAndQuietPeriod() {
        // A non-breaking space, an em space and a tab separate words just as a plain space does,
        // and words are lowercased, so this input gives foo, bar and x.
        assertEquals(List.of("foo", "bar", "x"), QueueOverview.Search.of("\u00a0 Foo\u2003BAR\tx ", null).words());
        Jenkins jenkins = new Jenkins();
        Job job = job(jenkins, "job", List.of(USER));
        // One minute ahead keeps item 1 in its quiet period, while item 2's end at 1000 ms after
        // the epoch is long past.
        long quietUntil = System.currentTimeMillis() + 60_000;
        jenkins.getQueue().add(waiting(job, 1, "Quiet", quietUntil));
        jenkins.getQueue().add(waiting(job, 2, "Waiting for an executor", 1000));
        // The last argument makes item 3 pending and its label is linux; the buildable filter is
        // still expected to list it.
        jenkins.getQueue().add(new Queue.BuildableItem(job, 3, 0, List.of(), null, new Label("linux"), false, true));
        // The override gives this item parameters, which the search treats as a part of their own.
        jenkins.getQueue().add(new Queue.BuildableItem(job, 4, 0, List.of(), null, null, false, false) {
            @Override public String getParams() { return "Branch=Main"; }
        });
        jenkins.getQueue().add(new Queue.BlockedItem(job, 5, 0, List.of(), "Blocked", null, false));
        // All items have the same since time of 0, and entries are expected newest id first, so 4
        // comes before 3.
        assertEquals(List.of(4, 3), queue(render(null, "buildable"), "id"), "pending too");
        // An unknown state name filters nothing, so all five items come back.
        assertEquals(5, queue(render(null, "nonsense"), "id").size());
        assertEquals(List.of(3), queue(render("FOO linux", null), "id"), "words may match different parts");
        assertEquals(List.of(), queue(render("foo windows", null), "id"), "every word must match");
        // joblin would only match the name job joined to the label linux, and a word must fall
        // within one part.
        assertEquals(List.of(), queue(render("joblin", null), "id"), "not across two parts");
        // branch=main matches the parameter text once lowercased, and job matches the name.
        assertEquals(List.of(4), queue(render("branch=main job", null), "id"), "parameters matched separately");
        JSONObject json = render(null, "waiting");
        assertEquals(List.of(2, 1), queue(json, "id"));
        // Only item 1, whose quiet period is still ahead, reports quietUntil; item 2 reports its
        // why instead, and item 1's Quiet reason is left out.
        assertEquals(Arrays.asList(null, quietUntil), queue(json, "quietUntil"));
        assertEquals(Arrays.asList("Waiting for an executor", null), queue(json, "why"));
    }

    @Test
    void snapshotsAreReusedWithinTheRefreshAndLocalesCapped() throws Exception {
        new Jenkins();
        long refresh = QueueOverview.REFRESH_MILLIS;
        // The reset clears snapshots cached by earlier tests, so the assertSame below compares
        // only snapshots taken here.
        QueueOverview.reset();
        try {
            // A one-minute refresh means two calls made milliseconds apart are expected to get the
            // very same snapshot.
            QueueOverview.REFRESH_MILLIS = 60_000;
            QueueOverview.Snapshot first = QueueOverview.snapshot(Locale.ROOT, System.currentTimeMillis());
            assertSame(first, QueueOverview.snapshot(Locale.ROOT, System.currentTimeMillis()));
            // Sleeping 30 ms with a 20 ms refresh makes the cached snapshot stale, so the next
            // call must build a new one.
            QueueOverview.REFRESH_MILLIS = 20;
            Thread.sleep(30);
            assertNotSame(first, QueueOverview.snapshot(Locale.ROOT, System.currentTimeMillis()));
            // ROOT is already cached, so locales l1 to lMAX_LOCALES-1 fill the cache exactly to
            // its cap.
            for (int i = 1; i < QueueOverview.MAX_LOCALES; i++) {
                QueueOverview.snapshot(new Locale("l" + i), System.currentTimeMillis());
            }
            assertEquals(QueueOverview.MAX_LOCALES, QueueOverview.cachedLocales());
            // One more locale beyond the full cap is expected to empty the cache and keep only
            // ENGLISH, so the count drops to 1 rather than staying at the cap.
            QueueOverview.snapshot(Locale.ENGLISH, System.currentTimeMillis());
            assertEquals(1, QueueOverview.cachedLocales());
        } finally {
            QueueOverview.REFRESH_MILLIS = refresh;
            QueueOverview.reset();
        }
    }

    @Test
    void listCappedAndUnreadableTasksHidden() {
        Jenkins jenkins = new Jenkins();
        jenkins.getACL().grant(Jenkins.READ, List.of(USER));
        Job job = job(jenkins, "job", List.of(USER));
        Job secret = job(jenkins, "secret", List.of());
        for (long id = 1; id <= 4; id++) {
            // Item 2 belongs to secret, which USER cannot read, so only items 1, 3 and 4 are
            // visible to USER.
            jenkins.getQueue().add(new Queue.BuildableItem(id == 2 ? secret : job, id, 0, List.of(), null, null, false, false));
        }
        int max = QueueOverview.MAX_QUEUE_ITEMS;
        QueueOverview.MAX_QUEUE_ITEMS = 2;
        try {
            JSONObject summary = render(null, null).getJSONObject("summary");
            // queued counts only the three readable items, matched equals it because there is no
            // search, and shown is cut to the cap of 2.
            assertEquals(List.of(3, 3, 2), List.of(summary.getInt("queued"), summary.getInt("matched"), summary.getInt("shown")));
        } finally {
            QueueOverview.MAX_QUEUE_ITEMS = max;
        }

        jenkins.addComputer(new Computer(new Node("agent", null), 1, true, null, false, true));
        // The step claims read permission itself, but its owner task is secret, and the render is
        // expected to hide it until secret is readable.
        SubTask step = new SubTask() {
            @Override public Queue.Task getOwnerTask() { return secret; }
            @Override public String getFullDisplayName() { return "step"; }
            @Override public String getUrl() { return "step/"; }
            @Override public boolean hasReadPermission() { return true; }
        };
        var executor = new QueueOverview.ExecutorEntry(null, "#0", null, step, "executors/0", 0, -1, false, true, "step\n");
        // A hand-built snapshot with one agent running that step keeps this check apart from
        // Snapshot.read.
        var snapshot = new QueueOverview.Snapshot(0, List.of(), List.of(new QueueOverview.AgentEntry(null, "agent", "agent",
                "computer/agent/", "icon", "online", true, null, List.of(), 1, 1, List.of(executor), "agent\n")), List.of());
        String hidden = render(snapshot, null, null).toString();
        // The grant happens after the snapshot was built and the same snapshot is rendered again,
        // so read checks are expected to run at render time.
        secret.getACL().grant(Item.READ, List.of(USER));
        String shown = render(snapshot, null, null).toString();
        // Hidden output must not mention step at all, and the shown output names it as the
        // executor's task.
        assertEquals(List.of(false, true), List.of(hidden.contains("step"), shown.contains("\"task\":\"step\"")));
        // Tags are dropped and entities are decoded once: &amp;lt; becomes &lt; and not <, both
        // &#39; and &#039; become ', and &gt; becomes >.
        assertEquals("a &lt; \"b\" 'c' 'd' > e", QueueOverview.plainText("<b>a &amp;lt; &quot;b&quot; &#39;c&#039; 'd' &gt; e</b>"));
    }
}
