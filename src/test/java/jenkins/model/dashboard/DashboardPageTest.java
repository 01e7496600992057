package jenkins.model.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.ExtensionList;
import hudson.model.AllView;
import hudson.model.Cause;
import hudson.model.Computer;
import hudson.model.Folder;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.Result;
import hudson.model.Run;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import jenkins.model.Jenkins;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.Stapler;

/** The dashboard page, its tabs and their rows, served by the stand-in web framework over HTTP. */
class DashboardPageTest {
    private static final String FLAG = "jenkins.model.experimentalflags.NewDashboardPageUserExperimentalFlag";
    private static Server server;
    private static String base;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(FLAG, "true");
        Jenkins jenkins = new Jenkins();
        jenkins.getViews().add(new AllView("all", jenkins));
        jenkins.getACL().grant(Jenkins.READ, List.of("alice", "bob"));
        Folder team = new Folder(jenkins, "team", "Team");
        team.getViews().add(new AllView("all", team));
        jenkins.add(team);
        Folder secret = new Folder(jenkins, "secret", null);
        jenkins.add(secret);
        Job api = new Job(team, "api", null);
        team.add(api);
        Job web = new Job(jenkins, "web", null);
        jenkins.add(web);
        for (Item item : List.of(team, api, web)) {
            item.getACL().grant(Item.READ, List.of("alice", "bob"));
        }
        Run.Build done = new Run.Build(api, 1, System.currentTimeMillis() - 60_000, List.of(new Cause.UserIdCause("alice")));
        done.complete(Result.FAILURE, 1_000);
        Run.Build running = new Run.Build(web, 1, System.currentTimeMillis() - 5_000, List.of());
        running.setEstimatedDuration(600_000);
        Computer agent = new Computer(new Node("agent", "linux"), 1, true, null);
        agent.getAllExecutors().get(0).start(running);
        jenkins.addComputer(agent);
        jenkins.getQueue().add(new Queue.BuildableItem(api, 7, System.currentTimeMillis(), List.of(), "Waiting for a linux agent", null, false));
        ExtensionList.add(new DashboardTabFactory());
        ExtensionList.add(new RecentRuns.Listener());
        RecentRuns.get().start();
        for (int i = 0; i < 100 && RecentRuns.get().isLoading(); i++) {
            Thread.sleep(50);
        }

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new Stapler(jenkins)), "/*");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        ExtensionList.clear();
        System.clearProperty(FLAG);
    }

    private static HttpResponse<String> get(String path, String user, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
        }
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String ok(String path) throws Exception {
        HttpResponse<String> response = get(path, "alice");
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return response.body();
    }

    @Test
    void dashboardPageShowsTabsWithDefaultSelected() throws Exception {
        String root = ok("/");
        assertTrue(root.contains("href=\"/\">Recent</a>(1)<b class=\"selected\">"), "Recent is the default: " + root);
        assertTrue(root.contains("href=\"/defaultTab/\">All</a>"), root);
        assertTrue(root.contains("Running") && root.contains("<li><a href=\"/view/all/\">all</a>"), root);
        assertTrue(ok("/recent/").contains("Recent</a>(1)<b class=\"selected\">"));
        String all = ok("/defaultTab/");
        assertTrue(all.contains("All</a><b class=\"selected\">"), all);
        assertTrue(all.contains("href=\"/job/web/\""), all);
        String folder = ok("/job/team/");
        assertTrue(folder.contains("href=\"/job/team/defaultTab/\""), folder);
        assertTrue(folder.contains("href=\"/job/team/job/api/1/\">api #1") && !folder.contains("web #1"), folder);
    }

    @Test
    void recentRowsListRunningQueuedAndCompletedWithEtag() throws Exception {
        HttpResponse<String> rows = get("/recent/rows", "alice");
        assertEquals(200, rows.statusCode(), rows.body());
        String body = rows.body();
        assertTrue(body.contains("web #1"), body);
        assertTrue(body.contains("Waiting for a linux agent"), body);
        assertTrue(body.contains("FAILURE"), body);
        assertTrue(body.contains("<em>"), "alice started api #1: " + body);
        String etag = rows.headers().firstValue("ETag").orElse(null);
        assertNotNull(etag);
        assertEquals(304, get("/recent/rows", "alice", "If-None-Match", etag).statusCode());
        assertFalse(get("/recent/rows", "bob").body().contains("<em>"), "bob is not involved");
    }

    @Test
    void itemRowsPageSearchAndExpandFolders() throws Exception {
        String all = ok("/defaultTab/items?start=0");
        assertTrue(all.contains("href=\"/job/team/\"") && all.contains("href=\"/job/web/\""), all);
        assertTrue(all.contains("folder=team"), "folders expand: " + all);
        assertFalse(all.contains("secret"), "unreadable items are hidden: " + all);
        String found = ok("/defaultTab/items?search=we");
        assertTrue(found.contains("/job/web/") && !found.contains("/job/team/\""), found);
        String after = ok("/defaultTab/items?after=team");
        assertTrue(after.contains("/job/web/") && !after.contains("/job/team/\""), after);
        assertTrue(ok("/defaultTab/items?folder=team").contains("href=\"/job/team/job/api/\""));
        assertEquals(404, get("/defaultTab/items?folder=nowhere", "alice").statusCode());
        assertEquals(404, get("/defaultTab/items?folder=secret", "alice").statusCode());
    }
}
