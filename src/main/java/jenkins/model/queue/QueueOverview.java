/*
 * Serves a JSON view of the build queue, the agents with their running executors, and executor
 * load per queued label. doData checks overall read permission and takes a per-locale Snapshot
 * from the static SNAPSHOTS cache. That snapshot is rebuilt at most once per REFRESH_MILLIS with
 * system permissions and shared by all clients. render then filters the snapshot for the current
 * requester by task read permission and by the computers listed at request time, applies the
 * Search, and builds the queue, agents, labels and summary objects. An ETag over the body lets an
 * unchanged view be answered with 304.
 */
package jenkins.model.queue;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Util;
import hudson.model.Action;
import hudson.model.Computer;
import hudson.model.ComputerSet;
import hudson.model.Item;
import hudson.model.Label;
import hudson.model.ModelObject;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.model.labels.LabelAtom;
import hudson.model.queue.CauseOfBlockage;
import hudson.model.queue.SubTask;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.AccessControlled;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.IComputer;
import jenkins.model.IDisplayExecutor;
import jenkins.model.IExecutor;
import jenkins.model.Jenkins;
import jenkins.util.SystemProperties;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/**
 * Builds content for Queue and agents information endpoint.
 */
@Restricted(NoExternalUse.class)
public class QueueOverview implements ModelObject {

    private static final Logger LOGGER = Logger.getLogger(QueueOverview.class.getName());

    /** Minimum time between two rebuilds of the snapshot, shared by all clients. */
    /* package */ static long REFRESH_MILLIS = SystemProperties.getLong(QueueOverview.class.getName() + ".refreshMillis", 1000L);

    /** Cap on the number of queue items rendered per response, to bound the size of the payload. */
    /* package */ static int MAX_QUEUE_ITEMS = SystemProperties.getInteger(QueueOverview.class.getName() + ".maxQueueItems", 1000);

    /** Snapshot of the server state, one per locale used by the clients. */
    private static final Map<Locale, Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();

    /** Snapshots of other locales, idle for this long, are dropped. */
    private static final long STALE_MILLIS = 60000L;

    /** Upper bound for the number of cached locales; the cache is cleared when it is reached. */
    /* package */ static final int MAX_LOCALES = 16;

    /**
     * The computer set this page is attached to; it is only handed back through getOwner, and
     * rendering builds its own ComputerSet.
     */
    private final ComputerSet owner;

    public QueueOverview(@NonNull ComputerSet owner) {
        this.owner = owner;
    }

    public ComputerSet getOwner() {
        return owner;
    }

    @Override
    public String getDisplayName() {
        return Messages.QueueOverview_DisplayName();
    }

    /**
     * Side panel link to the overview.
     */
    @Restricted(NoExternalUse.class)
    public static final class LinkAction implements Action {

        @Override
        public String getIconFileName() {
            return "symbol-hourglass";
        }

        @Override
        public String getDisplayName() {
            return Messages.QueueOverview_DisplayName();
        }

        @Override
        public String getUrlName() {
            return "computer/queue/";
        }
    }

    /**
     * Serves the overview as JSON, honouring If-None-Match so polling clients get an empty 304
     * when nothing they can see has changed.
     */
    public void doData(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException {
        // Checked before any snapshot work, so a request without overall read permission never
        // triggers a rebuild.
        Jenkins.get().checkPermission(Jenkins.READ);
        // The snapshot is keyed by the request locale because its display names and cause
        // descriptions are stored as text already rendered.
        Snapshot snapshot = snapshot(req.getLocale(), System.currentTimeMillis());
        // "q" holds the free-form search words and "queue" the optional queue state filter; either
        // may be absent.
        JSONObject json = render(snapshot, Search.of(req.getParameter("q"), req.getParameter("queue")));

        // The timestamp, which changes on every refresh, is added only after the ETag is computed.
        String etag = '"' + digest(json.toString().getBytes(StandardCharsets.UTF_8)) + '"';
        json.put("timestamp", snapshot.timestamp);
        // no-cache makes clients revalidate on every poll, and private keeps shared caches from
        // storing a view filtered for one user.
        rsp.setHeader("Cache-Control", "no-cache, private");
        rsp.setHeader("ETag", etag);
        // Exact string comparison, so the client must echo the quoted ETag verbatim to get a 304.
        if (etag.equals(req.getHeader("If-None-Match"))) {
            rsp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }

        rsp.setContentType("application/json;charset=UTF-8");
        try (OutputStream out = rsp.getCompressedOutputStream(req)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns the cached snapshot for the locale, rebuilding it when it is older than {@link #REFRESH_MILLIS}.
     */
    /* package */ static Snapshot snapshot(Locale locale, long now) {
        // Lock-free fast path: a snapshot younger than REFRESH_MILLIS is returned without
        // synchronizing.
        Snapshot current = SNAPSHOTS.get(locale);
        if (current != null && now - current.timestamp < REFRESH_MILLIS) {
            return current;
        }
        // Second check under the lock, so concurrent requests that all found a stale snapshot
        // trigger only one rebuild and the rest reuse it.
        synchronized (SNAPSHOTS) {
            current = SNAPSHOTS.get(locale);
            if (current != null && System.currentTimeMillis() - current.timestamp < REFRESH_MILLIS) {
                return current;
            }
            Snapshot fresh;
            // Read as the system so the snapshot holds every item and computer; per-user filtering
            // happens later in render.
            try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
                fresh = Snapshot.read();
            }
            // Drop the snapshots of the locales which are no longer requested, and bound the number of locales.
            SNAPSHOTS.values().removeIf(old -> fresh.timestamp - old.timestamp > STALE_MILLIS);
            // The cap is applied after stale entries are pruned; with 16 live locales the map is
            // emptied and holds only the new entry afterwards, so it never exceeds MAX_LOCALES.
            if (SNAPSHOTS.size() >= MAX_LOCALES) {
                SNAPSHOTS.clear();
            }
            SNAPSHOTS.put(locale, fresh);
            return fresh;
        }
    }

    /* package */ static int cachedLocales() {
        // Number of locales currently cached, including stale ones not yet pruned by a rebuild.
        return SNAPSHOTS.size();
    }

    /* package */ static void reset() {
        // Drops every cached snapshot, so the next call to snapshot rebuilds for its locale.
        SNAPSHOTS.clear();
    }

    /**
     * Queue item data read as the system; the entries the requester is not
     * allowed to read are filtered out when rendering.
     */
    /* package */ record QueueEntry(
            Queue.Item item,
            String name,
            String url,
            String state,
            @CheckForNull String why,
            long quietUntil,
            long since,
            boolean stuck,
            @CheckForNull String label,
            @CheckForNull String causes,
            String searchText) {
    }

    /* package */ record ExecutorEntry(
            IExecutor executor,
            String displayName,
            @CheckForNull Queue.Executable executable,
            @CheckForNull ITask task,
            String url,
            long startedAt,
            long estimatedDuration,
            boolean likelyStuck,
            boolean pending,
            String searchText) {
    }

    /* package */ record AgentEntry(
            IComputer computer,
            String name,
            String displayName,
            String url,
            String icon,
            String state,
            boolean connected,
            @CheckForNull String offlineReason,
            List<String> labels,
            int executors,
            int busy,
            List<ExecutorEntry> busyExecutors,
            String searchText) {
    }

    /* package */ record LabelEntry(
            String name,
            int queued,
            int stuck,
            int total,
            int busy,
            int idle,
            int online,
            int nodes) {}

    /* package */ record Snapshot(long timestamp, List<QueueEntry> queue, List<AgentEntry> agents, List<LabelEntry> labels) {

        /**
         * Reads the queue, every computer and the executor counts of each label with queued items,
         * all stamped with one timestamp. A failure on a single item or computer is logged at FINE
         * and that entry is skipped, so the rest of the snapshot is still built.
         */
        static Snapshot read() {
            long now = System.currentTimeMillis();

            List<QueueEntry> queue = new ArrayList<>();
            Map<String, int[]> queuedByLabel = new LinkedHashMap<>(); // [queued, stuck]
            // Keeps the first Label object seen per name, so executor counts are queried once per
            // label rather than once per item.
            Map<String, Label> labelsByName = new LinkedHashMap<>();
            Queue.Item[] items = Jenkins.get().getQueue().getItems();
            // Items are added to the snapshot in the reverse of the array order returned by
            // getItems.
            for (int i = items.length - 1; i >= 0; i--) {
                Queue.Item item = items[i];
                try {
                    QueueEntry e = queueEntry(item, now);
                    queue.add(e);
                    Label label = item.getAssignedLabel();
                    if (label != null) {
                        labelsByName.putIfAbsent(label.getName(), label);
                        int[] n = queuedByLabel.computeIfAbsent(label.getName(), k -> new int[2]);
                        n[0]++;
                        if (e.stuck) {
                            n[1]++;
                        }
                    }
                } catch (RuntimeException ex) {
                    LOGGER.log(Level.FINE, ex, () -> "Failed to read queue item " + item);
                }
            }

            List<AgentEntry> agents = new ArrayList<>();
            // Runs inside the system context set by the caller, so this lists the computers as the
            // system sees them.
            for (IComputer c : new ComputerSet().getComputers()) {
                try {
                    agents.add(agentEntry(c, now));
                } catch (RuntimeException ex) {
                    LOGGER.log(Level.FINE, ex, () -> "Failed to read computer " + c.getName());
                }
            }

            List<LabelEntry> labels = new ArrayList<>();
            for (Map.Entry<String, int[]> e : queuedByLabel.entrySet()) {
                Label label = labelsByName.get(e.getKey());
                // The lookup cannot miss, because both maps get a key for each label in the same
                // loop step.
                int total = label.getTotalExecutors();
                int busy = label.getBusyExecutors();
                int online = 0;
                // Online counts the nodes of the label whose computer exists and is online; nodes
                // counts all of them, online or not.
                for (Node node : label.getNodes()) {
                    Computer c = node.toComputer();
                    if (c != null && c.isOnline()) {
                        online++;
                    }
                }
                labels.add(new LabelEntry(label.getName(), e.getValue()[0], e.getValue()[1],
                        total, busy, label.getIdleExecutors(), online, label.getNodes().size()));
            }
            // Busiest label first by queued count; List.sort is stable, so ties keep the order in
            // which labels were first seen.
            labels.sort((a, b) -> Integer.compare(b.queued, a.queued));

            return new Snapshot(now, Collections.unmodifiableList(queue), Collections.unmodifiableList(agents), Collections.unmodifiableList(labels));
        }

        /**
         * Derives the display state and the text explaining the wait. A WaitingItem whose
         * timestamp is five seconds ahead of now gets quietUntil = now + 5000 and no why. One
         * whose timestamp has passed gets the queue's why text and quietUntil 0, and render then
         * omits quietUntil.
         */
        private static QueueEntry queueEntry(Queue.Item item, long now) {
            String state;
            long quietUntil = 0;
            String why = null;
            if (item instanceof Queue.WaitingItem waitingItem) {
                state = "waiting";
                quietUntil = waitingItem.timestamp.getTimeInMillis();
                if (quietUntil <= now) {
                    // The quiet period is over: report why the item is still waiting.
                    why = item.getWhy();
                    quietUntil = 0;
                }
            } else {
                if (item instanceof Queue.BlockedItem) {
                    state = "blocked";
                } else if (item instanceof Queue.BuildableItem buildableItem && buildableItem.isPending()) {
                    state = "pending";
                } else {
                    state = "buildable";
                }
                // Short description of the cause of blockage, if any.
                CauseOfBlockage cob = item.getCauseOfBlockage();
                why = cob != null ? cob.getShortDescription() : null;
            }

            Queue.Task task = item.task;
            Label label = item.getAssignedLabel();
            String name = task.getFullDisplayName();
            String labelName = label != null ? label.getName() : null;
            // Blank cause descriptions become null, so render leaves out the causes key.
            String causes = Util.fixEmptyAndTrim(item.getCausesDescription());
            boolean stuck = item.isStuck();
            // The search text combines the task name, label, why and causes, lowercased;
            // parameters are not included here and are matched separately in render.
            return new QueueEntry(item, name, task.getUrl(), state, why, quietUntil, item.getInQueueSince(), stuck,
                    labelName, causes, searchText(name, labelName, why, causes));
        }

        /**
         * Maps the computer to a state: offline and connecting gives connecting, offline otherwise
         * gives offline with a reason, and online but not accepting tasks gives suspended.
         */
        private static AgentEntry agentEntry(IComputer c, long now) {
            String state;
            String offlineReason = null;
            if (c.isOffline()) {
                if (c.isConnecting()) {
                    state = "connecting";
                } else {
                    state = "offline";
                    // The cause reason may carry markup, so tags are stripped and entities
                    // unescaped; the cause object's own string form is used only when that leaves
                    // nothing.
                    offlineReason = Util.fixEmptyAndTrim(plainText(c.getOfflineCauseReason()));
                    if (offlineReason == null && c.getOfflineCause() != null) {
                        offlineReason = Util.fixEmptyAndTrim(String.valueOf(c.getOfflineCause()));
                    }
                }
            } else if (!c.isAcceptingTasks()) {
                state = "suspended";
            } else {
                state = "online";
            }
            List<String> labels = new ArrayList<>();
            int executors = c.countExecutors();
            // Labels are only collected for a Computer with a live Node; self labels are left out,
            // so the list holds only assigned labels.
            if (c instanceof Computer computer) {
                Node node = computer.getNode();
                if (node != null) {
                    for (LabelAtom label : node.getAssignedLabels()) {
                        if (!label.isSelfLabel()) {
                            labels.add(label.getName());
                        }
                    }
                }
            }

            List<ExecutorEntry> busyExecutors = new ArrayList<>();
            for (IDisplayExecutor de : c.getDisplayExecutors()) {
                IExecutor e = de.getExecutor();
                // Only busy executors are kept; idle ones leave no entry and no trace in the
                // snapshot.
                if (e.isIdle()) {
                    continue;
                }
                Queue.Executable exe = e.getCurrentExecutable();
                // Without a current executable the task comes from the executor's parent task,
                // which may still be null.
                ITask task = exe != null ? exe.getParent() : e.getParentTask();
                long elapsed = e.getElapsedTime();
                // -1 marks an unknown estimate; render only emits estimatedDuration when it is
                // positive.
                long estimate = exe != null ? exe.getEstimatedDuration() : -1L;
                String taskName = task != null ? task.getFullDisplayName() : "";
                busyExecutors.add(new ExecutorEntry(e, de.getDisplayName(), exe, task, de.getUrl(),
                        exe != null ? startedAt(exe, now - elapsed) : 0L,
                        estimate,
                        exe != null && e.isLikelyStuck(),
                        // Pending: the executor has no executable yet.
                        exe == null,
                        searchText(taskName, exe != null ? exe.toString() : null)));
            }
            // Executors with an empty display name are not counted as busy.
            int busy = (int) busyExecutors.stream().filter(x -> !x.displayName.isEmpty()).count();

            String displayName = c.getDisplayName();
            return new AgentEntry(c, c.getName(), displayName, c.getUrl(), c.getIcon(), state, c.isConnected(), offlineReason,
                    labels, executors, busy, busyExecutors, searchText(displayName, String.join(" ", labels), offlineReason));
        }
    }

    /** Free form search words, case insensitive, with an optional queue state filter. */
    /* package */ record Search(List<String> words, @CheckForNull String queueState) {

        /**
         * Lowercases with the root locale and splits on Unicode whitespace. For example "  Foo
         * bar " becomes ["foo", "bar"]. A null or blank query gives no words, and then every text
         * matches.
         */
        static Search of(@CheckForNull String q, @CheckForNull String queueState) {
            List<String> words = new ArrayList<>();
            if (q != null) {
                for (String w : q.toLowerCase(Locale.ROOT).trim().split("(?U)\\s+")) {
                    if (!w.isEmpty()) {
                        words.add(w);
                    }
                }
            }
            return new Search(words, queueState);
        }

        /** Checks the state filter, then matches every word against the entry's text or parameters. */
        boolean matches(QueueEntry e, @CheckForNull String params) {
            // An unknown filter value passes every item, so only the four listed values narrow the
            // queue.
            if (queueState != null) {
                boolean inState;
                switch (queueState) {
                    case "stuck":
                        inState = e.stuck;
                        break;
                    case "blocked":
                        inState = e.state.equals("blocked");
                        break;
                    case "buildable":
                        // The buildable filter also admits pending items, matching how render
                        // counts them together.
                        inState = e.state.equals("buildable") || e.state.equals("pending");
                        break;
                    case "waiting":
                        inState = e.state.equals("waiting");
                        break;
                    default:
                        inState = true;
                        break;
                }
                if (!inState) {
                    return false;
                }
            }
            // Parameters are lowercased here because only the stored search text is lowercased
            // ahead of time.
            return matches(e.searchText, params != null ? params.toLowerCase(Locale.ROOT) : null);
        }

        /** Every word must match one of the given, pre-lowercased texts. */
        boolean matches(String... texts) {
            // Words may match different texts. Words ["foo", "linux"] match the search text "foo
            // job\nlinux\n" because each word appears somewhere. No word can span two parts, since
            // words never contain whitespace.
            for (String w : words) {
                boolean hit = false;
                for (String t : texts) {
                    if (t != null && t.contains(w)) {
                        hit = true;
                        break;
                    }
                }
                if (!hit) {
                    return false;
                }
            }
            return true;
        }
    }

    /* package */ static JSONObject render(Snapshot s, Search search) {
        // Builds the per-requester view from the shared snapshot. Queue and label aggregates count
        // only items whose task the requester can read, whether or not they match the search. The
        // queue list holds matches up to MAX_QUEUE_ITEMS. Agents are kept when they are among the
        // computers listed now and when the agent or one of its readable executors matches.
        JSONObject json = new JSONObject();

        JSONArray queue = new JSONArray();
        int visible = 0, stuck = 0, blocked = 0, buildable = 0, waiting = 0, matched = 0;
        Map<String, int[]> visibleByLabel = new LinkedHashMap<>(); // [queued, stuck], readable items only.
        for (QueueEntry e : s.queue) {
            // A task that is not AccessControlled fails this check too, so such items are never
            // shown.
            if (!canRead(e.item.task)) {
                // The tasks hidden from the requester are not included in any aggregate.
                continue;
            }
            visible++;
            if (e.stuck) {
                stuck++;
            }
            if (e.label != null) {
                int[] n = visibleByLabel.computeIfAbsent(e.label, k -> new int[2]);
                n[0]++;
                if (e.stuck)
                    n[1]++;
            }
            switch (e.state) {
                case "blocked":
                    blocked++;
                    break;
                case "waiting":
                    waiting++;
                    break;
                default:
                    // Buildable and pending items are counted together.
                    buildable++;
                    break;
            }
            // Parameters are only read before matching when there are words to search.
            String params = search.words.isEmpty() ? null : params(e.item);
            if (!search.matches(e, params)) {
                continue;
            }
            // With 1500 readable matches, matched becomes 1500 while the list stops at 1000, so
            // summary shows matched 1500 and shown 1000.
            matched++;
            if (queue.size() >= MAX_QUEUE_ITEMS) {
                continue;
            }
            // Without search words the parameters were not read yet, so they are fetched only for
            // items actually emitted.
            if (search.words.isEmpty()) {
                params = params(e.item);
            }
            JSONObject o = new JSONObject();
            o.put("id", e.item.getId());
            o.put("name", e.name);
            o.put("url", e.url);
            o.put("state", e.state);
            putIfNotNull(o, "why", e.why);
            if (e.quietUntil > 0) {
                o.put("quietUntil", e.quietUntil);
            }
            o.put("since", e.since);
            if (e.stuck) {
                o.put("stuck", true);
            }
            putIfNotNull(o, "label", e.label);
            putIfNotNull(o, "params", params);
            putIfNotNull(o, "causes", e.causes);
            // The cancellable flag is computed per request, so it reflects the current requester
            // rather than the system.
            if (e.item.hasCancelPermission()) {
                o.put("cancellable", true);
            }
            queue.add(o);
        }
        json.put("queue", queue);

        JSONArray agents = new JSONArray();
        int totalExecutors = 0, busyExecutors = 0, online = 0, offline = 0;
        Set<String> listed = new HashSet<>();
        // Agent visibility is decided by name against a ComputerSet built now, outside the system
        // context used for the snapshot.
        for (IComputer c : new ComputerSet().getComputers()) {
            listed.add(c.getName());
        }
        for (AgentEntry a : s.agents) {
            // Only the agents listed for the requester are included.
            if (!listed.contains(a.name)) {
                continue;
            }
            // Connecting agents count as offline and suspended agents count as online.
            if (a.state.equals("offline") || a.state.equals("connecting")) {
                offline++;
            } else {
                online++;
            }
            if (a.connected) {
                // A connected agent in the offline state adds only its busy executors. With 4
                // executors and 1 busy it adds 1 to both totals, and disconnected agents add
                // nothing.
                totalExecutors += a.state.equals("offline") ? a.busy : a.executors;
                busyExecutors += a.busy;
            }
            JSONArray executors = new JSONArray();
            boolean executorMatches = false;
            // Every busy executor is rendered, readable or not; unreadable ones appear as hidden
            // entries and their text never makes the agent match.
            for (ExecutorEntry e : a.busyExecutors) {
                boolean readable = canRead(e.task);
                executorMatches |= readable && !search.words.isEmpty() && search.matches(e.searchText);
                executors.add(executor(a, e, readable));
            }
            if (!search.matches(a.searchText) && !executorMatches) {
                continue;
            }
            JSONObject o = new JSONObject();
            o.put("name", a.name);
            o.put("displayName", a.displayName);
            o.put("url", a.url);
            o.put("icon", a.icon);
            o.put("state", a.state);
            putIfNotNull(o, "offlineReason", a.offlineReason);
            o.put("labels", a.labels);
            o.put("executors", a.executors);
            o.put("busy", a.busy);
            o.put("running", executors);
            agents.add(o);
        }
        json.put("agents", agents);

        JSONArray labels = new JSONArray();
        // Labels come in snapshot order, sorted by the queue-wide count, while the queued and
        // stuck numbers emitted are the readable-only counts.
        for (LabelEntry l : s.labels) {
            int[] n = visibleByLabel.get(l.name);
            if (n == null) {
                // Labels without readable queued items are skipped.
                continue;
            }
            JSONObject o = new JSONObject();
            o.put("name", l.name);
            o.put("queued", n[0]);
            o.put("stuck", n[1]);
            o.put("executors", l.total);
            o.put("busy", l.busy);
            o.put("idle", l.idle);
            o.put("online", l.online);
            o.put("nodes", l.nodes);
            labels.add(o);
        }
        json.put("labels", labels);

        JSONObject summary = new JSONObject();
        summary.put("queued", visible);
        summary.put("matched", matched);
        summary.put("shown", queue.size());
        summary.put("stuck", stuck);
        summary.put("blocked", blocked);
        summary.put("buildable", buildable);
        summary.put("waiting", waiting);
        summary.put("executors", totalExecutors);
        summary.put("busy", busyExecutors);
        summary.put("online", online);
        summary.put("offline", offline);
        json.put("summary", summary);

        return json;
    }

    /**
     * Describes one busy executor. Everything past the executor name is withheld for unreadable
     * tasks, and a pending executor stops after the task fields. Build fields come from the
     * nearest enclosing Run, if any.
     */
    private static JSONObject executor(AgentEntry agent, ExecutorEntry e, boolean readable) {
        JSONObject o = new JSONObject();
        o.put("executor", e.displayName);

        ITask task = e.task;
        if (!readable || task == null) {
            // Nothing about the task is disclosed when the requester cannot read it.
            o.put("hidden", true);
            return o;
        }
        o.put("task", task.getFullDisplayName());
        o.put("taskUrl", task.getUrl());

        if (e.pending) {
            o.put("pending", true);
            return o;
        }

        Run<?, ?> run = run(e.executable);
        if (run != null) {
            o.put("build", run.getDisplayName());
            o.put("buildUrl", run.getUrl());
            o.put("icon", run.getIconColor().getIconName());
            o.put("iconAlt", run.getIconColor().getDescription());
        }

        o.put("startedAt", e.startedAt);
        // Skips the -1 used when no executable exists, and any zero or negative estimate.
        if (e.estimatedDuration > 0) {
            o.put("estimatedDuration", e.estimatedDuration);
        }
        if (e.likelyStuck) {
            o.put("likelyStuck", true);
        }
        if (e.executor.hasStopPermission()) {
            // The stop URL is the agent URL, then the executor URL, then a slash. It targets
            // stopBuild with the run's externalizable id when a Run was found, and plain stop
            // otherwise.
            String base = agent.url + e.url + "/";
            o.put("stopUrl", run != null ? base + "stopBuild?runExtId=" + Util.rawEncode(run.getExternalizableId()) : base + "stop");
        }
        return o;
    }

    /**
     * Blank parameter descriptions become null, and a runtime failure is logged at FINE and also
     * yields null, so one item cannot break rendering.
     */
    @CheckForNull
    private static String params(Queue.Item item) {
        try {
            return Util.fixEmptyAndTrim(item.getParams());
        } catch (RuntimeException e) {
            LOGGER.log(Level.FINE, e, () -> "Failed to describe the parameters of " + item);
            return null;
        }
    }

    /** Some informative strings arrive as HTML, with the user content escaped. */
    /* package */ static String plainText(String html) {
        // Tags are removed first, then entities decoded with &amp; last, so an escaped entity is
        // decoded only once. For example "<b>a &amp;lt; b</b>" becomes "a &lt; b", not "a < b".
        return html.replaceAll("<[^>]*>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#039;", "'").replace("&#39;", "'").replace("&amp;", "&");
    }

    /**
     * Prefers the Run's recorded start time when positive, otherwise now minus elapsed. For
     * example 12345600 rounds to 12346000, which keeps the ETag stable between snapshots.
     */
    private static long startedAt(Queue.Executable exe, long fromElapsed) {
        if (exe instanceof Run<?, ?> run && run.getStartTimeInMillis() > 0) {
            return run.getStartTimeInMillis();
        }
        // Rounded to the second so that successive snapshots yield the same value.
        return Math.round(fromElapsed / 1000.0) * 1000;
    }

    /** Walks up the parent executables to the nearest {@link Run}. */
    @CheckForNull
    private static Run<?, ?> run(@CheckForNull Queue.Executable exe) {
        // Follows getParentExecutable until it reaches a Run or runs out; null when the chain
        // holds none.
        for (; exe != null; exe = exe.getParentExecutable()) {
            if (exe instanceof Run<?, ?> run) {
                return run;
            }
        }
        return null;
    }

    /** Requires {@link Item#READ} on the queued task. */
    private static boolean canRead(Queue.Task task) {
        return task instanceof AccessControlled ac && ac.hasPermission(Item.READ);
    }

    /**
     * Null tasks count as unreadable, so executors with no task are rendered hidden.
     */
    private static boolean canRead(@CheckForNull ITask task) {
        if (task == null || !task.hasReadPermission()) {
            return false;
        }
        if (task instanceof SubTask subTask) {
            // A subtask is readable only if its owner task is readable too.
            Queue.Task owner = subTask.getOwnerTask();
            // When the subtask is its own owner, its permission was already checked above.
            return owner == task || owner.hasReadPermission();
        }
        return true;
    }

    private static void putIfNotNull(JSONObject o, String key, @CheckForNull Object value) {
        if (value != null) {
            o.put(key, value);
        }
    }

    /**
     * Lowercases each non-null part and ends each with a newline. ("Job", null, "Linux") gives
     * "job\nlinux\n", so a search word cannot match across two parts.
     */
    private static String searchText(String... parts) {
        StringBuilder b = new StringBuilder();
        for (String p : parts) {
            if (p != null) {
                b.append(p.toLowerCase(Locale.ROOT)).append('\n');
            }
        }
        return b.toString();
    }

    /** Hex of the first 16 bytes of the SHA-256 digest. */
    private static String digest(byte[] body) {
        try {
            // Sixteen bytes give 32 hex characters. The AssertionError path is unreachable in
            // practice, since every Java platform must provide SHA-256.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body), 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
