/*
 * The example host: a stand-in of the host CI server's start, not the real one. It builds the host's state from a
 * host file (see README), registers the project's extensions, starts the recent runs' gathering and serves the
 * project's URLs with Jetty on 127.0.0.1.
 */
package example;

import hudson.ExtensionList;
import hudson.model.AllView;
import hudson.model.Cause;
import hudson.model.Computer;
import hudson.model.Folder;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.Label;
import hudson.model.ListView;
import hudson.model.ModifiableItemGroup;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.User;
import hudson.model.ViewGroup;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import jenkins.model.Jenkins;
import jenkins.model.dashboard.RecentRuns;
import jenkins.model.experimentalflags.NewDashboardPageUserExperimentalFlag;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.kohsuke.stapler.Stapler;

public final class ExampleHost {
    private ExampleHost() {
    }

    /** Serves the host file given as the first argument on the port of system property {@code port} (8080). */
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args.length > 0 ? args[0] : "example/host.json");
        Server server = start(file, Integer.getInteger("port", 8080));
        System.out.println("Serving " + file + " at " + server.getURI());
        server.join();
    }

    /** Builds the host from the file and serves it on 127.0.0.1 at {@code port} (0: a free port). */
    public static Server start(Path file, int port) throws Exception {
        ExtensionList.scan("jenkins.model.dashboard");
        ExtensionList.scan("jenkins.model.queue");
        Jenkins jenkins = load(JSONObject.fromObject(Files.readString(file)));
        RecentRuns.get().start();

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new Stapler(jenkins)), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    static Jenkins load(JSONObject host) {
        System.setProperty(NewDashboardPageUserExperimentalFlag.class.getName(), String.valueOf(host.optBoolean("newDashboard")));
        long now = System.currentTimeMillis();
        for (JSONObject user : objects(host, "users")) {
            User.getOrCreate(user.getString("id"), user.optString("fullName", null));
        }
        Jenkins jenkins = new Jenkins();
        jenkins.getACL().grant(Jenkins.READ, strings(host, "overallRead"));
        addViews(jenkins, host);
        addItems(jenkins, host, now);
        for (JSONObject agent : objects(host, "agents")) {
            Computer computer = new Computer(new Node(agent.getString("name"), agent.optString("labels")),
                    agent.optInt("executors", 1), agent.optBoolean("online", true), agent.optString("offlineReason", null),
                    agent.optBoolean("connecting"), agent.optBoolean("acceptingTasks", true));
            jenkins.addComputer(computer);
            List<JSONObject> running = objects(agent, "running");
            for (int i = 0; i < running.size(); i++) {
                JSONObject r = running.get(i);
                Run.Build run = new Run.Build(job(r.getString("job")), r.getInt("number"),
                        now - 1000 * r.optLong("startedSecondsAgo"), causes(r));
                run.setEstimatedDuration(1000 * r.optLong("estimatedSeconds", -1));
                run.setChangeAuthors(strings(r, "changes"));
                computer.getAllExecutors().get(i).start(run);
            }
        }
        long id = 0;
        for (JSONObject q : objects(host, "queue")) {
            Job task = job(q.getString("task"));
            long since = now - 1000 * q.optLong("sinceSecondsAgo");
            String why = q.optString("why", null);
            Label label = q.has("label") ? new Label(q.getString("label")) : null;
            boolean stuck = q.optBoolean("stuck");
            Calendar quietUntil = Calendar.getInstance();
            quietUntil.setTimeInMillis(now + 1000 * q.optLong("quietSecondsLeft"));
            jenkins.getQueue().add(q.has("quietSecondsLeft")
                    ? new Queue.WaitingItem(task, ++id, since, causes(q), why, label, quietUntil)
                    : q.optBoolean("blocked")
                    ? new Queue.BlockedItem(task, ++id, since, causes(q), why, label, stuck)
                    : new Queue.BuildableItem(task, ++id, since, causes(q), why, label, stuck, q.optBoolean("pending")));
        }
        return jenkins;
    }

    /** The group's views from {@code views}: one with {@code items} lists those, else all; the first is primary. */
    private static void addViews(ViewGroup group, JSONObject json) {
        for (JSONObject view : objects(json, "views")) {
            group.getViews().add(view.has("items")
                    ? new ListView(view.getString("name"), group, new HashSet<>(strings(view, "items")))
                    : new AllView(view.getString("name"), group));
        }
        if (group.getViews().isEmpty()) {
            group.getViews().add(new AllView("all", group));
        }
    }

    /** Folders (with {@code "folder": true}) and jobs, with their readers, views and completed builds and their changes. */
    private static void addItems(ModifiableItemGroup<Item> group, JSONObject json, long now) {
        for (JSONObject spec : objects(json, "items")) {
            String name = spec.getString("name");
            String displayName = spec.optString("displayName", null);
            Item item;
            if (spec.optBoolean("folder")) {
                Folder folder = new Folder(group, name, displayName);
                addViews(folder, spec);
                addItems(folder, spec, now);
                item = folder;
            } else {
                Job job = new Job(group, name, displayName);
                for (JSONObject b : objects(spec, "builds")) {
                    Run.Build run = new Run.Build(job, b.getInt("number"), now - 1000 * b.getLong("startedSecondsAgo"), causes(b));
                    run.setChangeAuthors(strings(b, "changes"));
                    run.complete(Result.valueOf(b.getString("result")), 1000 * b.optLong("durationSeconds"));
                }
                item = job;
            }
            item.getACL().grant(Item.READ, strings(spec, "readers"));
            group.add(item);
        }
    }

    private static Job job(String fullName) {
        Job job = Jenkins.get().getItemByFullNameOrNull(fullName, Job.class);
        if (job == null) {
            throw new IllegalArgumentException("the host file names no job " + fullName);
        }
        return job;
    }

    /** Started by {@code user}, if given. */
    private static List<Cause> causes(JSONObject json) {
        return json.has("user") ? List.of(new Cause.UserIdCause(json.getString("user"))) : List.of();
    }

    private static List<String> strings(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.size(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static List<JSONObject> objects(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.size(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }
}
