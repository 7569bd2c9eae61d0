/*
 * Drives /jarswap through console lines on a server that Host starts in a temporary folder, and
 * asserts on the printed text. Also checks that the English and Spanish message files keep
 * matching keys.
 */
package fyi.coolapps.jarswap;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.*;
import java.util.*;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /jarswap: routing, mistakes, status and check, reload, languages, tab completion. */
class CommandTest {

    @Test
    void answersMistakesStatusAndCheck(@TempDir File dir) throws Exception {
        Host host = new Host(dir, "incoming:", "  scan-seconds: 0");
        // Each of these lacks a second word or has an unknown first word, so each gets the usage.
        for (String line : asList("jarswap", "jarswap install", "jarswap frob x")) host.run(line, "Use: /jarswap status|check|");
        host.run("jarswap install nope.jar", "No nope.jar in incoming/");
        host.run("jarswap check Nope", "No Nope in incoming/");
        host.run("jarswap restart Nope", "Nope is not loaded.");
        host.run("jarswap undo Nope", "Nothing to undo for Nope.");

        // A hot sample jar waits in incoming/; the later steps rely on it staying there.
        host.sample("plugins/Jarswap/incoming", "A", "1.0", true, "");
        host.run("jarswap check A-1.0.jar", "A-1.0.jar: A 1.0: safe, declared hot");
        // No jar named Jarswap is in incoming/, so the loaded Jarswap plugin is judged instead.
        host.run("jarswap check Jarswap", "Jarswap 0.1.0: needs a restart", " - Jarswap cannot swap itself.");
        host.run("jarswap status", " A-1.0.jar: A 1.0: safe, declared hot");
    }

    @Test
    void reloadAppliesSettingsKeepsThemWhenBrokenAndSwitchesLanguage(@TempDir File dir) throws Exception {
        Host host = new Host(dir);
        host.write("plugins/Jarswap/config.yml", "incoming:\n  auto: false\n");
        host.run("jarswap reload", "Reloaded.");
        host.run("jarswap status", "Jars wait for /jarswap install.");
        // An unclosed list is invalid YAML; the status after it shows that auto: false still
        // applies.
        host.write("plugins/Jarswap/config.yml", "incoming: [\n");
        host.run("jarswap reload", "config.yml is broken; the settings in use stay.");
        host.run("jarswap status", "Jars wait for /jarswap install.");
        host.write("plugins/Jarswap/config.yml", "language: es\n");
        host.run("jarswap reload", "Recargado.");
        host.write("plugins/Jarswap/config.yml", "language: xx\n");
        // An unknown language warns, but the reload still finishes, in English.
        host.run("jarswap reload", "there are no messages in \"xx\"", "Reloaded.");
    }

    @Test
    void completesWordsJarsPluginsAndConfirm(@TempDir File dir) throws Exception {
        Host host = new Host(dir, "incoming:", "  scan-seconds: 0");
        host.sample("plugins/Jarswap/incoming", "A", "1.0", true, "");
        // Only Jarswap's jar is in plugins/, so the first plugin is Jarswap.
        PluginCommand command = ((JavaPlugin) Bukkit.getPluginManager().getPlugins()[0]).getCommand("jarswap");
        // split with -1 keeps the empty last word of "check ", so every jar and plugin is offered;
        // a null sender works because the completer never reads it.
        for (String[] t : new String[][] {{"re", "[restart, reload]"}, {"check ", "[A-1.0.jar, Jarswap]"}, {"undo A c", "[confirm]"}})
            assertEquals(t[1], command.getTabCompleter().onTabComplete(null, command, "jarswap", t[0].split(" ", -1)).toString());
    }

    @Test
    void messageFilesHoldTheSameKeys() throws Exception {
        List<String> en = Files.readAllLines(Paths.get("src/main/resources/messages_en.yml"));
        List<String> es = Files.readAllLines(Paths.get("src/main/resources/messages_es.yml"));
        // Everything from the first colon on is cut, so both files must list the same keys in the
        // same order, and lines without a colon must match whole.
        en.replaceAll(line -> line.replaceAll(":.*", ""));
        es.replaceAll(line -> line.replaceAll(":.*", ""));
        assertEquals(en, es);
    }
}
