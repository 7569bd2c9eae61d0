/*
 * Tests what a first start prints and creates, and that an unparsable config.yml is logged and
 * replaced by the default settings.
 */
package fyi.coolapps.jarswap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void startsWithBannerReadyLineAndStatus(@TempDir File dir) throws Exception {
        Host host = new Host(dir);
        String log = host.printed.toString();
        // The banner's last art line ends with the version.
        assertTrue(log.contains("|_|    0.1.0\n") && log.contains("run: jarswap install <file> (jars whose plugin says"), log);
        assertTrue(host.file("plugins/Jarswap/incoming").isDirectory() && host.file("plugins/Jarswap/config.yml").isFile());
        host.run("jarswap status", "<> Jarswap 0.1.0", "Safe hot jars go in by themselves.");
    }

    @Test
    void oneLineBannerAndBrokenConfigFallsBackToDefaults(@TempDir File dir) throws Exception {
        String log = new Host(new File(dir, "a"), "banner: false").printed.toString();
        // Either the ASCII mark or the arrow mark may come before the name.
        assertTrue(log.matches("(?s).*] (<>|\u21c4) Jarswap 0.1.0\n.*") && !log.contains("|_|"), log);
        Host broken = new Host(new File(dir, "b"), "banner: false", "incoming: [");
        log = broken.printed.toString();
        // The banner comes back because the broken file's banner: false is never applied.
        assertTrue(log.contains("config.yml could not be read") && log.contains("Using the default settings") && log.contains("|_|"), log);
        broken.run("jarswap status", "Safe hot jars go in by themselves.");
    }
}
