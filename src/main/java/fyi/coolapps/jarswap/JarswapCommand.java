/*
 * Turns the words after /jarswap into calls on the Jarswap plugin and sends its answers back to
 * the sender. onCommand routes by the first word. check judges a jar in incoming/ before it looks
 * for a loaded plugin of that name. download fetches on a worker thread, then runs check on the
 * main thread with the saved file name. Tab completion offers sub-commands, jar names, plugin
 * names and confirm, chosen by argument position.
 */
package fyi.coolapps.jarswap;

import java.io.File;
import java.io.IOException;
import java.util.*;

import org.bukkit.Bukkit;
import org.bukkit.command.*;
import org.bukkit.plugin.Plugin;

/** /jarswap and its sub-commands. */
final class JarswapCommand implements CommandExecutor, TabCompleter {

    /**
     * The order here is the order in which tab completion offers the sub-commands. onCommand uses
     * the list to reject an unknown word.
     */
    private static final List<String> WORDS = Arrays.asList(
        "status", "check", "install", "undo", "restart", "download", "reload", "telemetry");

    private final Jarswap plugin;

    JarswapCommand(Jarswap plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Missing words become "" and null, so /jarswap alone falls through to the usage message;
        // confirm counts only as the third word, in any case.
        String word = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        String what = args.length > 1 ? args[1] : null;
        boolean confirm = args.length > 2 && args[2].equalsIgnoreCase("confirm");
        if (word.equals("status")) {
            for (String line : plugin.status()) sender.sendMessage(line);
        } else if (word.equals("reload")) {
            sender.sendMessage(plugin.msg(plugin.reload() ? "reload.done" : "reload.failed"));
        } else if (word.equals("telemetry")) {
            plugin.telemetry(sender);
        } else if (what == null || !WORDS.contains(word)) {
            sender.sendMessage(plugin.msg("usage", "label", label));
        } else if (word.equals("check")) {
            check(sender, what);
        } else if (word.equals("install")) {
            // getName() drops any folder part, so "../x.jar" looks for x.jar directly in
            // incoming/.
            File jar = new File(plugin.incoming(), new File(what).getName());
            try {
                plugin.install(sender, jar, JarInfo.read(jar), confirm, "install " + jar.getName());
            } catch (IOException e) {
                // JarInfo.read fails both for a missing file and for a file that is not a plugin
                // jar; isFile tells the two messages apart.
                sender.sendMessage(jar.isFile() ? plugin.msg("install.bad-jar", "file", jar.getName(), "why", e.getMessage())
                    : plugin.msg("no-file", "file", what));
            }
            plugin.handled(jar);
        } else if (word.equals("undo")) {
            plugin.undo(sender, what, confirm);
        } else if (word.equals("restart")) {
            Plugin target = plugin.find(what);
            if (target == null) sender.sendMessage(plugin.msg("not-loaded", "name", what));
            else plugin.restart(sender, target, confirm);
        } else {
            // Every other word in WORDS has a branch above, so only download reaches here.
            download(sender, what);
        }
        return true;
    }

    /** The verdict on a jar in incoming/, or on a loaded plugin. */
    private void check(CommandSender sender, String what) {
        File jar = new File(plugin.incoming(), new File(what).getName());
        Plugin loaded = plugin.find(what);
        Verdict verdict;
        if (jar.isFile()) {
            plugin.handled(jar);
            try {
                JarInfo info = JarInfo.read(jar);
                String unfit = plugin.unfit(info);
                // An unfit jar gets the same bad-jar message as an unreadable one.
                if (unfit != null) throw new IOException(unfit);
                // The jar is judged against the loaded plugin named in its plugin.yml, which may
                // differ from the typed word.
                verdict = plugin.verdict(info, plugin.find(info.name));
                sender.sendMessage(plugin.msg("check.jar", "name", info.name, "version", String.valueOf(info.version),
                    "file", jar.getName(), "verdict", plugin.verdictText(verdict)));
            } catch (IOException e) {
                sender.sendMessage(plugin.msg("install.bad-jar", "file", jar.getName(), "why", e.getMessage()));
                // Returns before the reasons, since there is no verdict to list.
                return;
            }
        } else if (loaded != null) {
            verdict = plugin.verdict(null, loaded);
            sender.sendMessage(plugin.msg("check.plugin", "name", loaded.getName(),
                "version", loaded.getDescription().getVersion(), "verdict", plugin.verdictText(verdict)));
        } else {
            sender.sendMessage(plugin.msg("no-file", "file", what));
            return;
        }
        for (Verdict.Reason r : verdict.reasons)
            sender.sendMessage(plugin.line("check.reason", "reason", plugin.reason(r)));
    }

    /** Fetches a jar into incoming/ off the main thread, then checks it. */
    private void download(CommandSender sender, String url) {
        List<String> hosts = plugin.hosts();
        long maxBytes = plugin.maxBytes();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String done;
            try {
                // With no name given, Fetch names the file after the URL; only that name is passed
                // on, and check finds it again in incoming/.
                done = plugin.fetch().jar(url, plugin.incoming(), null, hosts, maxBytes).getName();
            } catch (IOException | RuntimeException e) {
                String why = plugin.msg("download.failed", "why", String.valueOf(e.getMessage()));
                // The message, and check below, go back to the main thread through runTask instead
                // of running on the worker.
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(why));
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> check(sender, done));
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        String word = args.length > 1 ? args[0].toLowerCase(Locale.ROOT) : "";
        if (args.length == 1) options.addAll(WORDS);
        if (args.length == 2 && (word.equals("check") || word.equals("install")))
            for (File f : Jarswap.jars(plugin.incoming())) options.add(f.getName());
        if (args.length == 2 && (word.equals("check") || word.equals("undo") || word.equals("restart")))
            for (Plugin p : Bukkit.getPluginManager().getPlugins()) options.add(p.getName());
        if (args.length == 3 && (word.equals("install") || word.equals("undo") || word.equals("restart")))
            options.add("confirm");
        // Only the word being typed filters, case-insensitively: "re" keeps restart and reload, in
        // WORDS order.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(o -> !o.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }
}
