/*
 * Tests, without a server, how Verdict.of grades an incoming jar against the installed one and the
 * loaded dependents, and how JarInfo and Names read and name jars. The of helper fixes the
 * restart-only list to shop and the self name to Jarswap. That way each case varies only the jars
 * and the hard, soft and not-hot lists.
 */
package fyi.coolapps.jarswap;

import static fyi.coolapps.jarswap.Verdict.Level.*;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {

    private static final List<String> NONE = asList();
    private static final JarInfo HOT = new JarInfo("Lib", "1", 8, true);

    private static Verdict of(JarInfo incoming, JarInfo installed, List<String> hard, List<String> soft, List<String> notHot) {
        return Verdict.of(incoming, installed, new Verdict.Loaded(hard, soft, notHot), asList("shop"), "Jarswap");
    }

    private static void assertVerdict(Verdict v, Verdict.Level level, String key, String value) {
        assertEquals(level + " " + key + " " + value, v.level + " " + v.reasons.get(0).key + " " + v.reasons.get(0).value);
    }

    @Test
    void verdictLevelsAndReasons() {
        assertVerdict(of(new JarInfo("Jarswap", "2", 8, true), null, NONE, NONE, NONE), RESTART, "reason.self", "Jarswap");
        // The installed Shop matches the restart-only entry shop, so the match ignores case.
        assertVerdict(of(null, new JarInfo("Shop", "1", 8, true), NONE, NONE, NONE), RESTART, "reason.restart-only", "Shop");
        assertVerdict(of(HOT, HOT, asList("Shop", "Bank"), NONE, NONE), RESTART, "reason.hard", "Shop, Bank");
        assertVerdict(of(new JarInfo("Lib", "2", 8, false), HOT, NONE, NONE, NONE), RISK, "reason.not-hot", "Lib");
        // Of the soft dependents, only Chat is not hot, so only Chat is named.
        assertVerdict(of(HOT, HOT, NONE, asList("Chat", "Map"), asList("Chat")), RISK, "reason.soft", "Chat");
        assertVerdict(Verdict.unknown(), RISK, "reason.unknown", "");
        Verdict fresh = of(new JarInfo("New", "1", 8, false), null, NONE, NONE, NONE);
        // With nothing installed, even a jar without the hot flag is SAFE.
        assertTrue(fresh.level == SAFE && !fresh.declared && fresh.reasons.isEmpty());
        Verdict hot = of(HOT, HOT, NONE, asList("Map"), NONE);
        assertTrue(hot.declared);
        // Soft dependents that are all hot keep the verdict SAFE and are listed as followers.
        assertVerdict(hot, SAFE, "reason.followers", "Map");
    }

    @Test
    void jarInfoReadsWhatTheJarDeclaresOrSaysWhyNotAndNamesItsFile(@TempDir File dir) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        entries.put("plugin.yml", "name: A\nversion: 2\njarswap: hot\n".getBytes());
        // Each entry is the class-file magic, then the minor and major version; major minus 44 is
        // the Java release, so 52 is 8, 143 is 99 and 150 is 106.
        for (String[] c : new String[][] {{"a/A.class", "52"}, {"a/B.class", "143"}, {"META-INF/versions/99/a/C.class", "150"}})
            entries.put(c[0], new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, (byte) Integer.parseInt(c[1])});
        JarInfo info = JarInfo.read(Host.jar(new File(dir, "a.jar"), entries));
        // The result is 99, not the 106 that the versioned entry's bytes give.
        assertTrue(info.name.equals("A") && info.version.equals("2") && info.java == 99 && info.hot());

        File bare = Host.jar(new File(dir, "bare.jar"), Collections.singletonMap("x", new byte[0]));
        File nameless = Host.jar(new File(dir, "nameless.jar"), Collections.singletonMap("plugin.yml", "version: 1".getBytes()));
        assertEquals("no plugin.yml in it", assertThrows(IOException.class, () -> JarInfo.read(bare)).getMessage());
        assertEquals("its plugin.yml names no plugin", assertThrows(IOException.class, () -> JarInfo.read(nameless)).getMessage());
        assertNull(JarInfo.nameOf(bare));
        // The file name comes from the plugin's name and version, with the space turned into _,
        // and not from the given file name.
        assertEquals("My_Shop-1.2.jar", Names.safe("\u00e9\u00e9.jar", new JarInfo("My Shop", "1.2", 8, false)));
    }
}
