/*
 * Tests whole swaps through a Host's console: install and undo, update with rollback when an
 * enable fails, restart, restart-only queuing and the incoming watcher. Each sample plugin answers
 * its lower-cased command with its name and version. Running that command therefore shows which
 * version is live, and it gives Unknown command once the plugin is gone.
 */
package fyi.coolapps.jarswap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwapTest {

    @Test
    void installThenUndoTakesItOut(@TempDir File dir) throws Exception {
        Host host = new Host(dir);
        host.sample("plugins/Jarswap/incoming", "A", "1.0", true, "");
        host.run("jarswap install A-1.0.jar", "A 1.0 installed.");
        host.run("a", "A 1.0 answers");
        host.run("jarswap undo A", "A 1.0 taken out");
        host.run("a", "Unknown command");
        // Undoing a fresh install unloads A, which leaves only Jarswap.
        assertEquals(1, host.server.getPluginManager().getPlugins().length);
        assertEquals(1, host.file("plugins/Jarswap/backup/A").list().length);
        String history = new String(Files.readAllBytes(host.file("plugins/Jarswap/history.log").toPath()));
        // Console actions are logged with [CONSOLE] as their author.
        assertTrue(history.contains("[CONSOLE] A 1.0 installed.") && history.contains("A 1.0 taken out"), history);
        host.run("jarswap status", "Last actions:", " A 1.0 taken out");
    }

    @Test
    void updateRollbackRestartAndUndoTakeFollowersAlong(@TempDir File dir) throws Exception {
        Host host = new Host(dir, "backups:", "  keep: 1");
        // The ~ shows which names are rewritten: the folders and the failed copy use A_, while the
        // backup file keeps A~.
        host.sample("plugins", "A~", "1.0", true, "");
        // B soft-depends on A~, so each swap of A~ restarts B as well.
        host.sample("plugins", "B", "1.0", true, "softdepend: [A~]");
        host.start();
        host.sample("plugins/Jarswap/incoming", "A~", "2.0", true, "");
        host.run("jarswap install A~-2.0.jar", "A~ updated from 1.0 to 2.0.", "Restarted after A~: B");
        host.run("a~", "A~ 2.0 answers");
        assertTrue(host.file("plugins/Jarswap/backup/A_").list()[0].endsWith("-A~-1.0.jar"));

        host.sample("plugins/Jarswap/incoming", "A~", "3.0-broken", true, "");
        // 3.0-broken throws in onEnable, so 2.0 must come back and the jar must go to failed/.
        host.run("jarswap install A~-3.0-broken.jar", "A~ 3.0-broken failed and 2.0 is back: Error occurred while enabling A~", "broken on purpose");
        host.run("a~", "A~ 2.0 answers");
        assertTrue(host.file("plugins/Jarswap/failed").list()[0].endsWith("-A_-3.0-broken.jar"));

        host.run("jarswap restart A~", "A~ 2.0 restarted.", "Restarted after A~: B");
        host.run("b", "B 1.0 answers");
        // Undo reverts the last successful update and passes over both the failed install and the
        // restart.
        host.run("jarswap undo A~", "A~ updated from 2.0 to 1.0.");
        host.run("a~", "A~ 1.0 answers");
        assertEquals(1, host.file("plugins/Jarswap/backup/A_").list().length, "backups.keep: 1");
    }

    @Test
    void riskNeedsConfirmAndRestartOnlyWaitsForTheNextStart(@TempDir File dir) throws Exception {
        // The lower-case entry c still covers the plugin C.
        Host host = new Host(dir, "restart-only: [c]");
        host.sample("plugins", "A", "1.0", false, "");
        host.sample("plugins", "C", "1.0", true, "softdepend: [A]");
        host.sample("plugins", "D", "1.0", false, "softdepend: [A, C]");
        host.start();
        host.sample("plugins/Jarswap/incoming", "A", "2.0", false, "");
        // A risky install waits for confirm, and D, the follower without the hot flag, is listed.
        host.run("jarswap install A-2.0.jar", "risky", "A does not say \"jarswap: hot\".", "hot: D\n", "/jarswap install A-2.0.jar confirm");
        host.run("a", "A 1.0 answers");
        host.run("jarswap install A-2.0.jar confirm", "A updated from 1.0 to 2.0.");

        host.sample("plugins/Jarswap/incoming", "C", "2.0", true, "");
        // The update is queued under the installed jar's name, C-1.0.jar, so the next start
        // replaces that file.
        host.run("jarswap install C-2.0.jar", "C is in restart-only.", "C 2.0 replaces the old one at the next start.");
        assertTrue(host.file("plugins/update/C-1.0.jar").isFile());
        host.run("stop");
        host.start();
        host.run("c", "C 2.0 answers");
    }

    @Test
    void watcherInstallsSafeHotJarsAndReportsTheRest(@TempDir File dir) throws Exception {
        // With auto on, the watcher also takes jars from plugins/update, as the end of this test
        // shows.
        Host host = new Host(dir, "update-folder:", "  auto: true");
        host.sample("plugins/Jarswap/incoming", "A", "1.0", true, "");
        host.until("A 1.0 installed.");
        host.sample("plugins/Jarswap/incoming", "D", "1.0", false, "depend: [A]");
        host.until("D-1.0.jar (D 1.0) waits: safe");
        host.write("plugins/Jarswap/incoming/notes.jar", "not a zip");
        host.until("notes.jar in incoming/ cannot go in: not a jar");
        host.sample("plugins/update", "A", "2.0", true, "");
        host.until("A updated from 1.0 to 2.0.");
        assertEquals(0, host.file("plugins/update").list().length);
    }
}
