/*
 * Builds a dashboard's recent-activity page from three sources: executors on every computer for
 * running builds, the build queue for waiting items, and RecentRuns for completed builds. getModel
 * collects each source and pairs every value with how the current user relates to it. It moves
 * involved entries to the front and caps each list at LIMIT, while keeping the uncapped totals.
 * Scope is checked through the dashboard's contains and isRoot, plus a visibility lookup on the
 * item's full name. doRows renders rows.jelly into memory and derives an ETag from those bytes, so
 * unchanged rows get a 304 reply. Helpers turn timestamps into rough spans and shorten names
 * relative to the dashboard's owner.
 */
package jenkins.model.dashboard;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Functions;
import hudson.Util;
import hudson.model.Cause;
import hudson.model.Computer;
import hudson.model.Executor;
import hudson.model.Item;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.model.User;
import hudson.scm.ChangeLogSet;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import jenkins.management.Badge;
import jenkins.model.Jenkins;
import jenkins.model.Tab;
import jenkins.scm.RunWithSCM;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.kohsuke.stapler.ResponseImpl;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.verb.GET;

/**
 * Recent-activity tab of a {@link Dashboard}: running, queued and recently finished runs within the dashboard's scope
 * that the viewer can see, with runs the viewer is involved in ranked first.
 */
@Restricted(NoExternalUse.class)
public class RecentTab extends Tab implements Dashboard.ShownInItemGroups {

    /** Maximum entries per section. */
    static final int LIMIT = 50;

    /**
     * How many completed runs to fetch from {@link RecentRuns} before ranking and capping to {@link #LIMIT}.
     */
    static int FINISHED_CANDIDATES = 200;

    /**
     * Entries shown in a section before it is expanded.
     */
    static final int COLLAPSED_QUEUE_SIZE = 3;

    /**
     * The dashboard handed to Tab here is what getDashboard casts back.
     */
    public RecentTab(@NonNull Dashboard dashboard) {
        super(dashboard);
    }

    /** The {@link Dashboard} this tab belongs to. */
    @NonNull
    public Dashboard getDashboard() {
        // The cast relies on the constructor accepting only a Dashboard.
        return (Dashboard) getObject();
    }

    @Override
    public String getIconFileName() {
        return "symbol-clock";
    }

    @Override
    public String getDisplayName() {
        return Messages.RecentTab_DisplayName();
    }

    @Override
    public String getUrlName() {
        return "recent";
    }

    /** The number of running builds in this dashboard's scope, or none when nothing runs. */
    @Override
    public Badge getBadge() {
        // Scans every executor on every computer on each call; callers that already hold a Model
        // should use badgeFor to avoid a second scan.
        return badge(getRunningExecutors(getDashboard()).size());
    }

    /**
     * The running-count badge for an already-computed {@link Model}, or {@code null} when nothing runs.
     */
    @Restricted(NoExternalUse.class)
    public @CheckForNull Badge badgeFor(@NonNull Model model) {
        return badge(model.runningCount());
    }

    private static @CheckForNull Badge badge(int running) {
        // Zero running builds yields no badge at all, rather than a badge reading "0"; with 3
        // running, the badge text is "3".
        if (running == 0) {
            return null;
        }
        return new Badge(Integer.toString(running), Messages.RecentTab_RunningBadge(running), Badge.Severity.INFO);
    }

    /**
     * Whether {@link RecentRuns} is still loading.
     */
    @Restricted(NoExternalUse.class)
    public boolean isLoading() {
        return RecentRuns.get().isLoading();
    }

    /**
     * Entries shown in a section before it is expanded (see {@link #COLLAPSED_QUEUE_SIZE}).
     */
    public int getCollapsedQueueSize() {
        return COLLAPSED_QUEUE_SIZE;
    }

    /**
     * The item's display name relative to the dashboard's owner, or its full display name.
     */
    @Restricted(NoExternalUse.class)
    @NonNull public String nameOf(@NonNull Item item) {
        // The relative name can be null, for example when the item is not under the owner, so the
        // full display name is the fallback.
        String name = Functions.getRelativeDisplayNameFrom(item, getDashboard().getOwner());
        return name != null ? name : item.getFullDisplayName();
    }

    /**
     * A task's name relative to this dashboard: an {@link Item} via {@link #nameOf(Item)}; otherwise the task's full
     * display name with its owning item's prefix replaced by {@link #nameOf(Item)} of that item.
     */
    @Restricted(NoExternalUse.class)
    @NonNull public String nameOfTask(@NonNull Queue.Task task) {
        // Items are named directly; other tasks, such as sub-tasks, are named by rewriting the
        // part of their name that comes from the owning item.
        if (task instanceof Item item) {
            return nameOf(item);
        }
        String full = task.getFullDisplayName();
        Queue.Task owner = task.getOwnerTask();
        if (owner instanceof Item item) {
            String ownerName = item.getFullDisplayName();
            // Example: owner full name "A » job" and task name "A » job » step" become nameOf(job)
            // + " » step"; if the prefix does not match, the full name is kept as is.
            if (full.startsWith(ownerName)) {
                return nameOf(item) + full.substring(ownerName.length());
            }
        }
        return full;
    }

    /** Human elapsed time since a run started, e.g. {@code "5 min"}. */
    @Restricted(NoExternalUse.class)
    @NonNull public String startedAgo(@NonNull Run<?, ?> run) {
        // A start time in the future gives a negative span, which roughTimeSpan clamps to "less
        // than a minute".
        return roughTimeSpan(System.currentTimeMillis() - run.getStartTimeInMillis());
    }

    /**
     * The executor's estimated remaining time as a rough span, or {@code null} when there is no executor, it is likely
     * stuck, or no positive estimate is available.
     */
    @Restricted(NoExternalUse.class)
    @CheckForNull public String remaining(@CheckForNull Executor executor) {
        // A likely-stuck executor's estimate is not meaningful, so no remaining time is shown for
        // it.
        if (executor == null || executor.isLikelyStuck()) {
            return null;
        }
        long remaining = executor.getEstimatedRemainingTimeMillis();
        // Zero or negative estimates, meaning unknown or already overdue, show nothing rather than
        // "less than a minute".
        return remaining > 0 ? roughTimeSpan(remaining) : null;
    }

    /** Human elapsed time a queue item has been waiting, e.g. {@code "3 min"}. */
    @Restricted(NoExternalUse.class)
    @NonNull public String waitingFor(@NonNull Queue.Item item) {
        return roughTimeSpan(System.currentTimeMillis() - item.getInQueueSince());
    }

    /**
     * Rough duration: "less than a minute", exact minutes below ten, five-minute steps below an hour, then hours and
     * days.
     */
    @NonNull static String roughTimeSpan(long duration) {
        // Clamping makes negative spans from clock differences read as "less than a minute".
        long millis = Math.max(0, duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        if (minutes < 1) {
            return Messages.RecentTab_LessThanAMinute();
        }
        if (minutes < 10) {
            return hudson.Messages.Util_minute(minutes); // exact 1..9
        }
        if (minutes < 60) {
            // Rounds down to a multiple of five: 37 minutes reads as 35, and 59 as 55.
            return hudson.Messages.Util_minute(minutes - minutes % 5);
        }
        // Whole hours, truncated: 119 minutes is 1 hour.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        if (hours < 24) {
            return hudson.Messages.Util_hour(hours);
        }
        // Whole days, truncated: 50 hours is 2 days.
        return hudson.Messages.Util_day(TimeUnit.MILLISECONDS.toDays(millis));
    }

    /** How a run or queue item relates to the viewer, used to rank involved entries first in each section. */
    @Restricted(NoExternalUse.class)
    public enum Involvement {
        /** The viewer started it. */
        STARTED,
        /** The viewer authored one of its changes. */
        CHANGES,
        /** No relation to the viewer. */
        NONE;

        /** Whether the viewer has any stake in this run at all. */
        public boolean isInvolved() {
            // STARTED and CHANGES count the same when ranking; only NONE sorts later.
            return this != NONE;
        }
    }

    /** A section item paired with the viewer's relation to it ({@code involvement} is {@link Involvement#NONE} for
     * anonymous viewers and unrelated runs). */
    @Restricted(NoExternalUse.class)
    public record Entry<T>(@NonNull T value, @NonNull Involvement involvement) {
    }

    /**
     * The page's state, partitioned by section:
     *
     * @param running runs currently building under this dashboard, involved-first then newest-first, capped by
     *        {@link #LIMIT}.
     * @param runningCount total running runs under this dashboard.
     * @param queued  queue items attributed to this dashboard, involved-first, capped by {@link #LIMIT}.
     * @param queuedCount total attributed queue items.
     * @param finished recently completed runs, involved-first, capped by {@link #LIMIT}.
     * @param executors each running run's executor.
     */
    @Restricted(NoExternalUse.class)
    public record Model(List<Entry<Run<?, ?>>> running, int runningCount, List<Entry<Queue.Item>> queued,
            int queuedCount, List<Entry<Run<?, ?>>> finished, Map<Run<?, ?>, Executor> executors) {

        /** True when there is nothing to show. */
        public boolean isEmpty() {
            // The lists are tested rather than the counts; a count is zero exactly when its list,
            // taken before capping, is empty.
            return running.isEmpty() && queued.isEmpty() && finished.isEmpty();
        }

        /** The executor currently running {@code run}, or {@code null}. */
        @CheckForNull
        public Executor executorOf(Run<?, ?> run) {
            // The lookup uses the Run objects collected by getRunningExecutors as keys.
            return executors.get(run);
        }
    }

    /**
     * Build the page model for this dashboard's scope, with each section ranked involved-first for the current user.
     */
    @NonNull
    public Model getModel() {
        // An anonymous viewer gives a null userId, so every entry ranks as NONE and each section
        // keeps its source order.
        User self = User.current();
        String userId = self == null ? null : self.getId();
        Dashboard dashboard = getDashboard();

        // This one map serves three uses: its keys are ranked, its size is the uncapped running
        // count, and it becomes the executor lookup.
        Map<Run<?, ?>, Executor> running = getRunningExecutors(dashboard);
        List<Queue.Item> queued = getQueued(dashboard);
        // Running runs are sorted newest-first before the stable ranking, queued items keep queue
        // order, and finished runs keep RecentRuns order. Fetching FINISHED_CANDIDATES (200)
        // completed runs lets an involved run at, say, position 120 still reach the 50 shown.
        return new Model(
                rank(sortedByStart(running.keySet()), run -> involvement(run, userId)),
                running.size(),
                rank(queued, item -> startedBy(item.getCauses(), userId) ? Involvement.STARTED : Involvement.NONE),
                queued.size(),
                rank(RecentRuns.get().getCompleted(FINISHED_CANDIDATES, dashboard.getItemPrefix()),
                        run -> involvement(run, userId)),
                running);
    }

    /**
     * Whether {@code section} is listed in the comma-separated {@code expanded} request parameter.
     */
    @Restricted(NoExternalUse.class)
    public boolean isExpanded(@NonNull String section) {
        // Outside a request thread there is no current request, so nothing counts as expanded.
        StaplerRequest2 req = Stapler.getCurrentRequest2();
        String expanded = req == null ? null : req.getParameter("expanded");
        // Tokens are compared exactly, without trimming: "running,queued" expands both sections,
        // but in "running, queued" the second token " queued" does not match.
        return expanded != null && Arrays.asList(expanded.split(",")).contains(section);
    }

    /**
     * The leading {@link #COLLAPSED_QUEUE_SIZE} items of {@code all}, or all of them when that section is expanded.
     */
    @Restricted(NoExternalUse.class)
    @NonNull public <T> List<T> shown(@NonNull String section, @NonNull List<T> all) {
        // Returns a view of the first three entries, not a copy; a list of 3 or fewer is returned
        // whole either way.
        return isExpanded(section) || all.size() <= COLLAPSED_QUEUE_SIZE ? all : all.subList(0, COLLAPSED_QUEUE_SIZE);
    }

    private static boolean canSee(Item item) {
        // Any non-null result from Dashboard.visible counts as visible.
        return Dashboard.visible(item.getFullName(), Item.class) != null;
    }

    private static List<Queue.Item> getQueued(Dashboard dashboard) {
        List<Queue.Item> result = new ArrayList<>();
        for (Queue.Item item : Jenkins.get().getQueue().getItems()) {
            // Ownership decides where a queue item is shown, so a sub-task appears on any
            // dashboard that contains the item owning it.
            Queue.Task owner = item.task.getOwnerTask();
            // Tasks not owned by an item only show on the root dashboard.
            boolean visible = owner instanceof Item itemOwner ? dashboard.contains(itemOwner) && canSee(itemOwner) : dashboard.isRoot();
            if (visible) {
                result.add(item);
            }
        }
        return result;
    }

    private static List<Run<?, ?>> sortedByStart(Collection<Run<?, ?>> runs) {
        List<Run<?, ?>> result = new ArrayList<>(runs);
        // Newest first.
        result.sort(Comparator.<Run<?, ?>>comparingLong(Run::getStartTimeInMillis).reversed());
        return result;
    }

    /**
     * Running builds in this dashboard's scope that the viewer can see, keyed by run, with the executor running each.
     * A run's own executor wins over executors of its sub-executables.
     */
    private static Map<Run<?, ?>, Executor> getRunningExecutors(Dashboard dashboard) {
        // A HashMap is enough here because getModel reorders the runs by start time.
        Map<Run<?, ?>, Executor> runs = new HashMap<>();
        for (Computer computer : Jenkins.get().getComputers()) {
            for (Executor executor : computer.getAllExecutors()) {
                Queue.Executable executable = executor.getCurrentExecutable();
                Run<?, ?> run = owningRun(executable);
                // An executor running the Run itself replaces any executor already stored for it
                // by one of its sub-executables. A sub-executable's executor is kept only when no
                // entry exists yet, so the first one found wins until the run's own executor
                // appears.
                if (run != null && run.isBuilding() && (executable == run || !runs.containsKey(run))
                        && dashboard.contains(run.getParent()) && canSee(run.getParent())) {
                    runs.put(run, executor);
                }
            }
        }
        return runs;
    }

    /**
     * The run {@code executable} belongs to, walking up {@link Queue.Executable#getParentExecutable()} at most ten
     * levels; {@code null} if none is found or the walk fails.
     */
    @CheckForNull
    private static Run<?, ?> owningRun(@CheckForNull Queue.Executable executable) {
        Queue.Executable current = executable;
        // The depth cap of ten keeps a very long or cyclic parent chain from looping without end.
        for (int depth = 0; current != null && depth < 10; depth++) {
            if (current instanceof Run<?, ?> run) {
                return run;
            }
            try {
                // Executables may throw while resolving their parent; that is treated as having no
                // owning run.
                current = current.getParentExecutable();
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /** Pair each value with the viewer's involvement, involved-first (stable), and cap to {@link #LIMIT}. */
    private static <T> List<Entry<T>> rank(List<T> values, Function<T, Involvement> involvement) {
        List<Entry<T>> entries = new ArrayList<>(values.size());
        for (T value : values) {
            entries.add(new Entry<>(value, involvement.apply(value)));
        }
        // The sort key is false for involved entries, and false sorts before true, so involved
        // entries come first. Since List.sort is stable, each group keeps its earlier order.
        entries.sort(Comparator.comparing(entry -> !entry.involvement().isInvolved()));
        // Copies the capped prefix so the result does not keep the full entry list reachable
        // through a subList view.
        return entries.size() > LIMIT ? new ArrayList<>(entries.subList(0, LIMIT)) : entries;
    }

    /**
     * How {@code run} relates to {@code userId}. Change sets are skipped for finished builds whose culprits are already
     * known and do not include the user.
     */
    @NonNull
    static Involvement involvement(@NonNull Run<?, ?> run, @CheckForNull String userId) {
        // Without a viewer, no run can be involved, and no causes or change sets are read.
        if (userId == null) {
            return Involvement.NONE;
        }
        // Starting a run outranks authoring one of its changes, so the cause check runs first.
        if (startedBy(run.getCauses(), userId)) {
            return Involvement.STARTED;
        }
        if (run instanceof RunWithSCM<?, ?> withSCM) {
            try {
                // Change sets are scanned for a build that is still running, when culprits still
                // need calculating, or when the known culprits include the user. A finished build
                // whose computed culprits exclude the user is skipped.
                if (run.isBuilding() || withSCM.shouldCalculateCulprits() || containsUser(withSCM.getCulpritIds(), userId)) {
                    for (ChangeLogSet<? extends ChangeLogSet.Entry> set : withSCM.getChangeSets()) {
                        for (ChangeLogSet.Entry entry : set) {
                            // The first change by the user is enough; further sets are not read.
                            if (sameUser(entry.getAuthor().getId(), userId)) {
                                return Involvement.CHANGES;
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Treat a failure to read culprits or change sets as uninvolved.
            }
        }
        return Involvement.NONE;
    }

    private static boolean startedBy(List<Cause> causes, @CheckForNull String userId) {
        // Only user-id causes count; a run started by a timer, an SCM change or an upstream build
        // has no starter.
        return userId != null && causes.stream().anyMatch(cause -> cause instanceof Cause.UserIdCause identityCause
                && sameUser(identityCause.getUserId(), userId));
    }

    /** Same-identity test through the active {@link User.IdStrategy}. */
    private static boolean sameUser(@CheckForNull String id, @NonNull String userId) {
        // The active ID strategy decides equality, so a case-insensitive strategy treats "Alice"
        // and "alice" as the same user.
        return id != null && User.idStrategy().equals(id, userId);
    }

    private static boolean containsUser(@CheckForNull Collection<String> ids, @NonNull String userId) {
        // A null culprit collection counts as not containing the user.
        return ids != null && ids.stream().anyMatch(id -> sameUser(id, userId));
    }

    /**
     * True when {@code ifNoneMatch} (a request's {@code If-None-Match} header: an entity-tag, a {@code *}, or a comma
     * list) matches {@code etag}, ignoring any {@code W/} weak prefix on either side.
     */
    static boolean matchesAny(@CheckForNull String ifNoneMatch, @NonNull String etag) {
        if (ifNoneMatch == null) {
            return false;
        }
        // Stripping the weak prefix on both sides makes W/"x" and "x" compare equal.
        String tag = etag.startsWith("W/") ? etag.substring(2) : etag;
        // Example: the header W/"abc", "def" with the ETag "def" gives the candidates W/"abc" and
        // "def" after trimming, and the second one matches.
        for (String candidate : ifNoneMatch.split(",")) {
            candidate = candidate.trim();
            // A bare * matches whatever the current tag is.
            if (candidate.equals("*")) {
                return true;
            }
            if (candidate.startsWith("W/")) {
                candidate = candidate.substring(2);
            }
            if (candidate.equals(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders {@code rows.jelly}, with an ETag of the rendered bytes; a matching {@code If-None-Match} gets a 304.
     */
    @GET
    public void doRows(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException, ServletException {
        // Render into a buffer so the ETag can be computed from the body before anything is written.
        BufferedResponse buffered = new BufferedResponse(rsp);
        // The view writes into the buffer through a Stapler response that wraps it, so nothing
        // reaches the client yet.
        req.getView(this, "rows.jelly").forward(req, new ResponseImpl(Stapler.getCurrent(), buffered));
        // toByteArray flushes the writer first, so text the view wrote through getWriter is
        // included.
        byte[] body = buffered.toByteArray();
        // The quotes turn the digest into entity-tag syntax, so it matches what clients send back
        // in If-None-Match.
        String etag = "\"" + Util.getDigestOf(new ByteArrayInputStream(body)) + "\"";
        // The ETag is sent on both the 304 and the full reply, so a client can always revalidate.
        rsp.setHeader("ETag", etag);
        if (matchesAny(req.getHeader("If-None-Match"), etag)) {
            // A 304 carries no body, so the buffered bytes are dropped.
            rsp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        rsp.setContentType("text/html;charset=UTF-8");
        // The length comes from the fully buffered body, so it is exact.
        rsp.setContentLength(body.length);
        rsp.getOutputStream().write(body);
    }

    /**
     * Collects a response body in memory instead of writing it to the wrapped response. The output stream and the
     * writer share the same buffer.
     */
    private static final class BufferedResponse extends HttpServletResponseWrapper {
        /**
         * The one buffer for the whole body; every stream returned by getOutputStream and the
         * writer append to it.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Created on first use, so toByteArray flushes it only when the view wrote text.
         */
        private PrintWriter writer;

        BufferedResponse(HttpServletResponse response) {
            super(response);
        }

        @Override
        public ServletOutputStream getOutputStream() {
            // A new stream is returned on each call, but each one appends to the shared buffer.
            return new ServletOutputStream() {
                @Override public void write(int b) { bytes.write(b); }
                @Override public void write(byte[] b, int off, int len) { bytes.write(b, off, len); }
                @Override public boolean isReady() { return true; }
                // Writes go to memory and never block, which is why isReady always returns true
                // and listener-based asynchronous writing is refused.
                @Override public void setWriteListener(WriteListener writeListener) { throw new UnsupportedOperationException(); }
            };
        }

        @Override
        public PrintWriter getWriter() {
            if (writer == null) {
                // UTF-8 here matches the charset doRows declares in the content type.
                writer = new PrintWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8));
            }
            return writer;
        }

        byte[] toByteArray() {
            if (writer != null) {
                // OutputStreamWriter holds characters until it is flushed; without this, the end
                // of the text would be missing from the body and from the ETag.
                writer.flush();
            }
            return bytes.toByteArray();
        }
    }
}
