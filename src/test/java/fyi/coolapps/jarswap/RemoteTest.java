/*
 * Tests Jarswap's network features against MakerSite, which is started in a separate JVM on a free
 * loopback port and serves the shared site folder. The @BeforeAll hook must run first, because
 * every test builds its URLs from base, the address the site prints. @AfterAll kills that process.
 * The update and telemetry tests point Jarswap at the site through system properties, and those
 * stay set for later tests in this JVM.
 */
package fyi.coolapps.jarswap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class RemoteTest {

    @TempDir
    static File site;
    static Process maker;
    static String base;

    @BeforeAll
    static void startMakerSite() throws IOException {
        maker = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MakerSite.java", "0", site.getPath()).start();
        // The third word of the site's first output line is its base URL, which ends in a slash.
        base = new BufferedReader(new InputStreamReader(maker.getInputStream())).readLine().split(" ")[2];
    }

    @AfterAll
    static void stopMakerSite() {
        maker.destroy();
    }

    @Test
    void downloadsPluginJarsFromAllowedHostsWithinTheLimit(@TempDir File dir) throws Exception {
        Host host = new Host(dir, "incoming:", "  scan-seconds: 0", "download:", "  hosts: [127.0.0.1]", "  max-mb: 1");
        Files.copy(host.sample("x", "A", "1.0", true, "").toPath(), new File(site, "A-1.0.jar").toPath());
        // 1,100,000 bytes is more than 1 MB, whether a megabyte is counted as 1,000,000 or as
        // 1,048,576 bytes.
        Files.write(new File(site, "big.jar").toPath(), new byte[1100000]);
        Files.write(new File(site, "note.jar").toPath(), "hello".getBytes());
        // Each row holds the base URL, the file and the expected log line; localhost is expected
        // to be refused even though it names the same machine as 127.0.0.1.
        String[][] tries = {{base, "A-1.0.jar", "A-1.0.jar: A 1.0: safe, declared hot"},
            {base.replace("127.0.0.1", "localhost"), "A-1.0.jar", "Not downloaded: localhost is not an allowed host"},
            {base, "big.jar", "Not downloaded: it is larger than 1 MB"}, {base, "note.jar", "Not downloaded: not a jar"}};
        for (String[] t : tries) {
            host.run("jarswap download " + t[0] + "files/" + t[1]);
            host.until(t[2]);
        }
        // Refused downloads leave nothing in incoming.
        assertArrayEquals(new String[] {"A-1.0.jar"}, host.file("plugins/Jarswap/incoming").list());
    }

    @Test
    void updateCheckDownloadsANewerJarswapAndTellsAdminsWhoJoin(@TempDir File dir) throws Exception {
        Host host = new Host(dir);
        System.setProperty("jarswap.updates", base + "jarswap/latest");
        File jar = host.file("plugins/jarswap-0.1.0.jar");
        // At first the site offers only 0.1.0, the running version, so no update may be reported.
        Files.copy(jar.toPath(), new File(site, "jarswap-0.1.0.jar").toPath());
        List<String> told = new ArrayList<>();
        // Stands in for a joining admin: it passes every permission check and records each message
        // it is sent.
        Player admin = new Player() {
            public void sendMessage(String message) { told.add(message); }
            public String getName() { return "Alex"; }
            public boolean hasPermission(String name) { return true; }
        };
        // 1201 ticks is just over a minute at 20 ticks a second.
        for (int i = 0; i < 1201; i++) host.server.tick();
        Thread.sleep(1000); // the check runs off the main thread, then logs on it
        host.server.tick();
        host.server.getPluginManager().callEvent(new PlayerJoinEvent(admin, null));
        assertTrue(told.isEmpty() && !host.printed.toString().contains("is out"), "0.1.0 is not newer");

        Files.copy(jar.toPath(), new File(site, "jarswap-0.2.0.jar").toPath());
        host.start();
        // The jar is saved under the running jar's file name, so the next start replaces that
        // file.
        host.until("Jarswap 0.2.0 is out, in plugins/update/jarswap-0.1.0.jar for the next start.");
        host.server.getPluginManager().callEvent(new PlayerJoinEvent(admin, null));
        assertTrue(told.get(0).endsWith("Jarswap 0.2.0 is out: " + base + "files/jarswap-0.2.0.jar"), told.get(0));
        host.start();
        assertEquals(0, host.file("plugins/update").list().length, "the next start puts it in");
    }

    @Test
    void telemetryReportsRefusalsAndTurnsOff(@TempDir File dir) throws Exception {
        Host host = new Host(dir);
        // The site answers 204 and appends each one-line JSON report to telemetry.log.
        System.setProperty("jarswap.telemetry", base + "jarswap/telemetry");
        host.until(() -> host.run("jarswap telemetry").contains(", delivered"));
        String sent = new String(Files.readAllBytes(new File(site, "telemetry.log").toPath())).trim();
        host.run("jarswap telemetry", "Telemetry is on, to " + base, "Next: ", "Sent: " + sent, "Off: telemetry.enabled: false");
        // Expects a 36-character id of hex digits and dashes, one plugin and no swaps.
        assertTrue(sent.matches("\\{\"id\":\"[-0-9a-f]{36}\",\"jarswap\":\"0.1.0\",\"server\":\".+\",\"java\":\\d+,\"language\":\"en\",\"swapping\":true,\"plugins\":1,\"swaps\":0}"), sent);

        // MakerSite answers this path with 404.
        System.setProperty("jarswap.telemetry", base + "nothing");
        host.run("jarswap reload");
        host.until(() -> host.run("jarswap telemetry").contains(", refused (HTTP 404)"));
        host.write("plugins/Jarswap/config.yml", "telemetry:\n  enabled: false\n");
        host.run("jarswap reload");
        host.run("jarswap telemetry", "Telemetry is off", "On: telemetry.enabled: true");
    }
}
