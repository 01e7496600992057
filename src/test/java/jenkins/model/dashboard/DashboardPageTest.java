/*
 * Serves the example host from a host file over HTTP and checks the HTML, JSON, status codes and
 * ETag answers that alice, bob, carol and anonymous requests get. It covers the dashboard, its
 * Recent and All tabs, search, the queue overview and the preferences form. The server and its
 * base URL are static, set once before all tests and shared by them, and every request goes
 * through one shared client. Users log in by Basic auth with an empty password. Tests that change
 * state put it back: the flag test sets the flag to "true" again, and the preferences test posts
 * empty values at its end.
 */
package jenkins.model.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ExampleHost;
import hudson.ExtensionList;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import net.sf.json.JSONObject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dashboard page, its tabs and their rows, served by the example host from a host file over HTTP. */
class DashboardPageTest {
    /**
     * Name of the system property that switches the new dashboard page on or off; the flag test
     * sets it to "false" and back to "true", and stop clears it.
     */
    private static final String FLAG = "jenkins.model.experimentalflags.NewDashboardPageUserExperimentalFlag";
    private static Server server;
    private static String base;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the host bind any free port; the real port is read back from the first
        // connector, cast to ServerConnector, to build base.
        server = ExampleHost.start(Path.of("src/test/resources/host.json"), 0);
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Polls at most 100 times, 50 ms apart, so it waits up to about five seconds for the
        // recent runs to be gathered; if loading is still going it does not fail, and the tests
        // just start.
        for (int i = 0; i < 100 && RecentRuns.get().isLoading(); i++) {
            Thread.sleep(50);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        // Clearing the extension list and the property leaves neither the registered extensions
        // nor the flag behind for whatever runs next in the same JVM.
        ExtensionList.clear();
        System.clearProperty(FLAG);
    }

    /**
     * A null user sends no Authorization header, so the request is anonymous; otherwise the header
     * carries "user:" in Base64, for example "alice:" for alice. Extra headers come as name, value
     * pairs.
     */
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

    /**
     * Fetches a path as alice and fails, with the path and body in the message, unless the status
     * is 200.
     */
    private static String ok(String path) throws Exception {
        HttpResponse<String> response = get(path, "alice");
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return response.body();
    }

    @Test
    void dashboardPageShowsTabsWithDefaultSelected() throws Exception {
        String root = ok("/");
        // The default tab's link is the dashboard's own URL, so Recent links to "/" while All is
        // reached at "/defaultTab/".
        assertTrue(root.contains("href=\"/\">Recent</a>(1)<b class=\"selected\">"), "Recent is the default: " + root);
        assertTrue(root.contains("href=\"/defaultTab/\">All</a>"), root);
        assertTrue(root.contains("Running") && root.contains("<li><a href=\"/view/all/\">all</a>"), root);
        assertTrue(root.contains("href=\"/computer/queue/\""), root);
        assertTrue(ok("/recent/").contains("Recent</a>(1)<b class=\"selected\">"));
        String all = ok("/defaultTab/");
        assertTrue(all.contains("All</a><b class=\"selected\">"), all);
        assertTrue(all.contains("href=\"/job/web/\""), all);
        String folder = ok("/job/team/");
        assertTrue(folder.contains("href=\"/job/team/defaultTab/\""), folder);
        // The folder's Recent tab shows only runs of jobs inside team: api #1 is there, but web #1
        // of the root job web is not.
        assertTrue(folder.contains("href=\"/job/team/job/api/1/\">api #1") && !folder.contains("web #1"), folder);
        // The queue link appears only on the root dashboard.
        assertFalse(folder.contains("computer/queue/"), "no queue link below the root: " + folder);
        // The search form posts to the search URL of the dashboard it is on.
        assertTrue(root.contains("<form action=\"/search\"") && folder.contains("<form action=\"/job/team/search\""), folder);
    }

    @Test
    void recentRowsListRunningQueuedAndCompletedWithEtag() throws Exception {
        HttpResponse<String> rows = get("/recent/rows", "alice");
        assertEquals(200, rows.statusCode(), rows.body());
        String body = rows.body();
        assertTrue(body.contains("web #1"), body);
        assertTrue(body.contains("Waiting for a linux agent"), body);
        assertTrue(body.contains("FAILURE"), body);
        // The <em> mark is the viewer's involvement, shown on api #1, which alice started.
        assertTrue(body.contains("<em>"), "alice started api #1: " + body);
        String etag = rows.headers().firstValue("ETag").orElse(null);
        assertNotNull(etag);
        // Sending back the ETag just received, in If-None-Match and for the same user, gives 304.
        assertEquals(304, get("/recent/rows", "alice", "If-None-Match", etag).statusCode());
        String bob = get("/recent/rows", "bob").body();
        // For bob, api #1 is marked CHANGES and ranked before api #4, so a run the viewer is
        // involved in comes first. api #2 sits in the collapsed finished part, and no run carries
        // a STARTED mark.
        int changed = bob.indexOf("api #1</a> FAILURE");
        assertTrue(changed >= 0 && changed < bob.indexOf("api #4") && bob.contains("<em>CHANGES</em>"), "ranked first: " + bob);
        assertFalse(bob.contains("api #2") || bob.contains("<em>STARTED"), "collapsed, bob started nothing: " + bob);
        // The collapsed part offers a link that adds expanded=finished to the rows URL.
        assertTrue(bob.contains("href=\"/recent/rows?expanded=finished\""), bob);
        String expanded = get("/recent/rows?expanded=finished", "bob").body();
        // Once finished is expanded, api #2 is listed and no further expand link is given.
        assertTrue(expanded.contains("api #2") && !expanded.contains("expanded="), expanded);
        // "running, finished" with a space after the comma does not expand finished, since the
        // tokens are compared exactly, without trimming.
        assertFalse(get("/recent/rows?expanded=running,%20finished", "bob").body().contains("api #2"), "exact tokens");
        // On the page itself the link keeps the path "/" and appends finished to the tokens
        // already in expanded.
        assertTrue(get("/?expanded=running", "bob").body().contains("href=\"/?expanded=running,finished\""), "stays on the page");
    }

    @Test
    void itemRowsPageSearchAndExpandFolders() throws Exception {
        String all = ok("/defaultTab/items?start=0");
        assertTrue(all.contains("href=\"/job/team/\"") && all.contains("href=\"/job/web/\""), all);
        // A folder row carries a folder=team link that loads its children.
        assertTrue(all.contains("folder=team"), "folders expand: " + all);
        assertFalse(all.contains("secret"), "unreadable items are hidden: " + all);
        String found = ok("/defaultTab/items?search=we");
        assertTrue(found.contains("/job/web/") && !found.contains("/job/team/\""), found);
        // after=team pages on from the item named team, so only later items such as web follow.
        String after = ok("/defaultTab/items?after=team");
        assertTrue(after.contains("/job/web/") && !after.contains("/job/team/\""), after);
        assertTrue(ok("/defaultTab/items?folder=team").contains("href=\"/job/team/job/api/\""));
        // The greedy leading pattern keeps the last expand link whose folder name starts with c
        // and drops the rest of the body; if nothing matches, the whole body stays and the request
        // below fails. The link holds the folder name URL-encoded, c%2B%2B for c++, and following
        // it must list the child x.
        String expand = all.replaceAll("(?s).*href=\"(/defaultTab/items\\?folder=c[^\"]*)\".*", "$1");
        assertTrue(ok(expand).contains("href=\"/job/c++/job/x/\""), "the folder name is encoded: " + expand);
        // An unknown folder and a folder alice may not read both answer 404.
        assertEquals(404, get("/defaultTab/items?folder=nowhere", "alice").statusCode());
        assertEquals(404, get("/defaultTab/items?folder=secret", "alice").statusCode());
    }

    @Test
    void contextMenuAndSearchAnswerForTheDashboard() throws Exception {
        JSONObject menu = JSONObject.fromObject(ok("/contextMenu"));
        assertEquals("Views", menu.getJSONArray("items").getJSONObject(0).getString("displayName"), menu.toString());
        assertEquals("computer/queue/", menu.getJSONArray("items").getJSONObject(1).getString("url"), menu.toString());
        HttpResponse<String> found = get("/search?q=api", "alice");
        // Searching for api answers with a 302 to the item's URL rather than a page of results.
        assertEquals(302, found.statusCode());
        assertEquals("/job/team/job/api/", found.headers().firstValue("Location").orElse(null));
        assertEquals(404, get("/search?q=secret", "alice").statusCode(), "hidden items are not found");
        // Search below a folder ignores case, so API finds api, and its Location is still the full
        // path from the root.
        assertEquals("/job/team/job/api/", get("/job/team/search?q=API", "alice").headers().firstValue("Location").orElse(null));
    }

    @Test
    void flagOffServesThePlainViewPage() throws Exception {
        // The finally block sets the flag back to "true" rather than clearing it, so the dashboard
        // stays on for the tests that run after this one, in whatever order.
        System.setProperty(FLAG, "false");
        try {
            String root = ok("/");
            // With the flag off, the root shows the plain view, headed by the view name all, with
            // no tabs.
            assertTrue(root.contains("<h1>all</h1>") && !root.contains("class=\"tabs\""), root);
            assertEquals(404, get("/recent/", "alice").statusCode());
            assertFalse(ok("/me/preferences/").contains("name=\"defaultTab\""), "the form is hidden");
        } finally {
            System.setProperty(FLAG, "true");
        }
    }

    @Test
    void anonymousSeesNoHiddenItemsAndReadersOfNoneTheEmptyState() throws Exception {
        // carol reads no items, so the All tab shows its empty state; a search or a folder's
        // children never show it, and alice, who reads items, does not get it.
        assertTrue(get("/defaultTab/", "carol").body().contains("class=\"empty-state\""));
        assertFalse(get("/defaultTab/items?search=x", "carol").body().contains("empty-state"), "not for a search");
        assertFalse(get("/defaultTab/items?folder=c%2B%2B", "bob").body().contains("empty-state"), "not for a folder");
        assertFalse(ok("/defaultTab/").contains("empty-state"));
        // An anonymous request sees no item links in the All rows and no api or web runs in the
        // Recent rows.
        String items = get("/defaultTab/items", null).body();
        assertFalse(items.contains("/job/"), items);
        String rows = get("/recent/rows", null).body();
        assertFalse(rows.contains("api") || rows.contains("web"), rows);
    }

    @Test
    void queueOverviewPageAndDataForReadersOnly() throws Exception {
        assertTrue(ok("/computer/queue/").contains("<h1>Build Queue</h1>"));
        HttpResponse<String> data = get("/computer/queue/data", "alice");
        JSONObject json = JSONObject.fromObject(data.body());
        // Queue entries are named by the task's full display name, with the folder's display name
        // Team before api.
        assertEquals("Team » api", json.getJSONArray("queue").getJSONObject(0).getString("name"), data.body());
        assertEquals("agent", json.getJSONArray("agents").getJSONObject(0).getString("name"), data.body());
        assertEquals("linux", json.getJSONArray("labels").getJSONObject(0).getString("name"), data.body());
        // The summary counts three queued entries, two of them buildable, and the second entry is
        // pending.
        assertEquals(3, json.getJSONObject("summary").getInt("queued"), data.body());
        assertEquals(2, json.getJSONObject("summary").getInt("buildable"), data.body());
        assertEquals("pending", json.getJSONArray("queue").getJSONObject(1).getString("state"), data.body());
        // queue=waiting filters to waiting entries; web's quietUntil, in epoch milliseconds, lies
        // after the current time.
        JSONObject waiting = JSONObject.fromObject(ok("/computer/queue/data?queue=waiting")).getJSONArray("queue").getJSONObject(0);
        assertTrue(waiting.getString("name").equals("web") && waiting.getLong("quietUntil") > System.currentTimeMillis(), waiting.toString());
        // Agents come in the order online, connecting, suspended, offline, and the offline one
        // carries its reason.
        assertEquals(List.of("online", "connecting", "suspended", "offline"),
                json.getJSONArray("agents").stream().map(a -> ((JSONObject) a).getString("state")).toList());
        assertEquals("Disk full", json.getJSONArray("agents").getJSONObject(3).getString("offlineReason"), data.body());
        // queue=blocked gives no entries, and a q of two words, linux and web (the plus decodes to
        // a space), matches no entry.
        assertEquals(0, JSONObject.fromObject(ok("/computer/queue/data?queue=blocked")).getJSONArray("queue").size());
        assertEquals(0, JSONObject.fromObject(ok("/computer/queue/data?q=linux+web")).getJSONArray("queue").size());
        String etag = data.headers().firstValue("ETag").orElseThrow();
        assertEquals(304, get("/computer/queue/data", "alice", "If-None-Match", etag).statusCode());
        // Anonymous requests for the data are refused with 403.
        assertEquals(403, get("/computer/queue/data", null).statusCode());
    }

    @Test
    void savedPreferencesPickTheDefaultTab() throws Exception {
        // The fill endpoint is addressed by the descriptor's class name under descriptorByName.
        String fill = "/descriptorByName/" + DashboardUserProperty.DescriptorImpl.class.getName() + "/fillDefaultTabItems";
        assertTrue(ok(fill).contains("{\"name\":\"All\",\"value\":\"defaultTab\"}"), ok(fill));
        // bob saves All as his default tab and 25 items per page, and the save answers with a 302.
        assertEquals(302, post("defaultTab=defaultTab&itemsPerPage=25").statusCode());
        String form = get("/me/preferences/", "bob").body();
        assertTrue(form.contains("selected=\"selected\" value=\"defaultTab\"") && form.contains("selected=\"selected\" value=\"25\""), form);
        // bob's root now selects All, linked at "/" because it is now his default.
        assertTrue(get("/", "bob").body().contains("href=\"/\">All</a><b class=\"selected\">"));
        // Posting empty values resets bob's preferences, and the empty tab falls back to Recent.
        post("defaultTab=&itemsPerPage=0");
        assertTrue(get("/", "bob").body().contains("href=\"/\">Recent</a>(1)<b class=\"selected\">"), "an empty tab falls back");
    }

    /**
     * Posts a form to bob's preferences as bob, with the Basic auth header built the same way as
     * in get.
     */
    private static HttpResponse<String> post(String form) throws Exception {
        String auth = "Basic " + Base64.getEncoder().encodeToString("bob:".getBytes(StandardCharsets.UTF_8));
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/me/preferences/configSubmit")).header("Authorization", auth)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
