/*
 * Builds a folder job and a root job whose names share the prefix rr-team, and completes two runs.
 * It then starts the singleton's loader, waits for it, and reads the gathered runs by prefix and
 * limit, first as the system and then as alice. A run completed after loading reaches the list
 * only through the registered Listener.
 */
package jenkins.model.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.ExtensionList;
import hudson.model.Folder;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.Result;
import hudson.model.Run;
import hudson.security.ACL;
import hudson.security.ACLContext;
import java.util.List;
import jenkins.model.Jenkins;
import org.junit.jupiter.api.Test;

class RecentRunsTest {

    @Test
    void gathersCompletedRunsNewestFirstByPrefixAndReadPermission() throws Exception {
        Jenkins jenkins = new Jenkins();
        Folder team = new Folder(jenkins, "rr-team", null);
        jenkins.add(team);
        Job api = new Job(team, "api", null);
        team.add(api);
        Job teamwork = new Job(jenkins, "rr-teamwork", null);
        jenkins.add(teamwork);
        // A run ends at its start plus its duration: old at 1010 and other at 2010, so other is
        // newer. running is not completed, so the loader does not gather it.
        Run.Build old = new Run.Build(api, 1, 1_000, List.of());
        old.complete(Result.SUCCESS, 10);
        Run.Build other = new Run.Build(teamwork, 1, 2_000, List.of());
        other.complete(Result.FAILURE, 10);
        Run.Build running = new Run.Build(api, 2, 3_000, List.of());
        api.getACL().grant(Item.READ, List.of("alice"));

        RecentRuns.get().start();
        for (int i = 0; i < 100 && RecentRuns.get().isLoading(); i++) {
            Thread.sleep(50);
        }
        assertTrue(!RecentRuns.get().isLoading());
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            // Prefix matching is plain startsWith, so "rr-team" also takes rr-teamwork, while
            // "rr-team/" takes only the jobs inside the folder.
            assertEquals(List.of(other, old), RecentRuns.get().getCompleted(10, "rr-team"));
            assertEquals(List.of(old), RecentRuns.get().getCompleted(10, "rr-team/"));
            assertEquals(List.of(other), RecentRuns.get().getCompleted(1, "rr-team"));
        }

        ExtensionList.add(new RecentRuns.Listener());
        // running ends at 3010, so it comes first.
        running.complete(Result.SUCCESS, 10);
        try (ACLContext ignored = ACL.as2("alice")) {
            assertEquals(List.of(running, old), RecentRuns.get().getCompleted(10, "rr-team/"));
            // As alice, rr-teamwork is dropped, because only api grants her read.
            assertEquals(List.of(running, old), RecentRuns.get().getCompleted(10, "rr-team"), "rr-teamwork is unreadable");
        }
        ExtensionList.clear();
    }
}
