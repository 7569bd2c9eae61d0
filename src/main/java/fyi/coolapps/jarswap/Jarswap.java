package fyi.coolapps.jarswap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Jarswap: swap a plugin while the server runs. Watches Jarswap/incoming/ and, if enabled, the server's update folder; safe jars that declare themselves hot go in by themselves. */
public final class Jarswap extends JavaPlugin {

    static final String VERSION = "0.1.0";
    private Engine engine;
    private Fetch fetch;
    private Telemetry telemetry;
    private Updates updates;
    private BukkitTask updateTimer;

    private YamlConfiguration config = new YamlConfiguration();
    private volatile YamlConfiguration messages = new YamlConfiguration();
    private String language = "en";
    private boolean telemetryOn = true;
    private boolean updatesCheck = true, updatesDownload = true;

    private BukkitTask watchTimer;
    private String cannot; // why nothing can be swapped on this server, or null

    private boolean loadedOnce;

    private boolean incomingAuto = true, updateFolderAuto = false, announce = true;
    private int scanSeconds = 5, backupsKeep = 5;
    private long maxBytes = 67108864L;
    private List<String> hosts = new ArrayList<>();
    private List<String> restartOnly = new ArrayList<>();

    private File incoming, backup, failed, historyFile, undoFile;
    private final Properties undo = new Properties();
    private final Deque<String> recent = new ArrayDeque<>();
    private volatile boolean busy; // one swap at a time

    // jars already reported and jars still being written, by path, as "size:time"
    private final Map<String, String> spoken = new HashMap<>();
    private final Map<String, String> settling = new HashMap<>();
    private final Map<String, JarInfo> infoCache = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        incoming    = new File(getDataFolder(), "incoming");
        backup      = new File(getDataFolder(), "backup");
        failed      = new File(getDataFolder(), "failed");
        historyFile = new File(getDataFolder(), "history.log");
        undoFile    = new File(getDataFolder(), "undo.properties");
        if (!incoming.isDirectory() && !incoming.mkdirs())
            getLogger().warning("Could not make " + incoming);

        loadUndo();
        load();

        engine = new Engine();
        fetch = new Fetch(VERSION);
        cannot = engine.selfTest();

        JarswapCommand handler = new JarswapCommand(this);
        org.bukkit.command.PluginCommand command = getCommand("jarswap");
        if (command != null) {
            command.setExecutor(handler);
            command.setTabCompleter(handler);
        }

        telemetry = new Telemetry(this, getDataFolder());
        getServer().getPluginManager().registerEvents(telemetry, this);
        telemetry.setEnabled(telemetryOn);

        getLogger().info(config.getBoolean("banner", true)
            ? Banner.art(VERSION)
            : Banner.line(VERSION, Banner.consoleIsUtf8()));

        if (cannot != null) {
            getLogger().severe("Nothing can be swapped on this server: " + cannot + ".");
        } else {
            getLogger().info("Ready. Put a plugin's jar in plugins/Jarswap/incoming/ and run: jarswap install <file>"
                + (incomingAuto && scanSeconds > 0 ? " (jars whose plugin says \"jarswap: hot\" go in by themselves)" : ""));
        }

        updates = new Updates(this);
        getServer().getPluginManager().registerEvents(updates, this);
        // first check after a minute, then once a day
        updateTimer = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (!updatesCheck) return;
            boolean download = updatesDownload;
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                String result = updates.check(download);
                Bukkit.getScheduler().runTask(this, () -> {
                    if (updates.newer() != null) getLogger().info(result);
                });
            });
        }, 1200L, 1728000L);

        startWatcher();
    }

    @Override
    public void onDisable() {
        if (updateTimer != null) updateTimer.cancel();
        if (watchTimer != null) watchTimer.cancel();
        if (telemetry != null) telemetry.stop();
    }

    /** Reads config.yml; false when it cannot be read and settings are already in use. */
    boolean load() {
        YamlConfiguration loaded = new YamlConfiguration();
        YamlConfiguration bundled = bundled("config.yml");
        try {
            loaded.load(new File(getDataFolder(), "config.yml"));
        } catch (IOException | org.bukkit.configuration.InvalidConfigurationException e) {
            String why = String.valueOf(e.getMessage()).trim();
            int cut = why.indexOf('\n', why.indexOf('\n') + 1);
            getLogger().severe("config.yml could not be read: "
                + (cut > 0 ? why.substring(0, cut) : why).replace('\n', ' ')
                + (loadedOnce ? " The settings in use stay until it is fixed." : " Using the default settings until it is fixed."));
            if (loadedOnce) return false;
            // first load: fall back to the bundled defaults
            loaded = bundled != null ? bundled : new YamlConfiguration();
        }
        if (bundled != null && loaded != bundled) loaded.setDefaults(bundled);
        config = loaded;
        loadedOnce = true;

        language = config.getString("language", "en");
        messages = loadMessages(language);

        incomingAuto    = config.getBoolean("incoming.auto", true);
        scanSeconds     = Math.max(0, config.getInt("incoming.scan-seconds", 5));
        updateFolderAuto = config.getBoolean("update-folder.auto", false);
        hosts           = config.getStringList("download.hosts");
        maxBytes        = Math.max(1, Math.min(1024, config.getInt("download.max-mb", 64))) * 1024L * 1024L;
        restartOnly     = config.getStringList("restart-only");
        backupsKeep     = Math.max(1, config.getInt("backups.keep", 5));
        announce        = config.getBoolean("announce", true);
        telemetryOn     = config.getBoolean("telemetry.enabled", true);
        updatesCheck    = config.getBoolean("updates.check", true);
        updatesDownload = config.getBoolean("updates.download", true);
        return true;
    }

    boolean reload() {
        if (!load()) return false; // keep what is live
        if (telemetry != null) telemetry.setEnabled(telemetryOn);
        startWatcher();
        return true;
    }

    private void startWatcher() {
        if (watchTimer != null) watchTimer.cancel();
        watchTimer = null;
        if (scanSeconds > 0 && cannot == null) {
            watchTimer = Bukkit.getScheduler().runTaskTimer(this, this::watch,
                60L, 20L * scanSeconds);
        }
    }

    String language() { return language; }
    String jarName() { return getFile().getName(); }   // this plugin's own jar

    String cannot() { return cannot; }

    File incoming() { return incoming; }

    /** Scans incoming/ (and the update folder if enabled); a jar unchanged for a whole scan is read off the main thread, then installed or reported. */
    private void watch() {
        if (busy) return; // one swap at a time
        List<File> ready = new ArrayList<>();
        Set<String> present = new TreeSet<>();
        List<File> folders = new ArrayList<>();
        folders.add(incoming);
        if (updateFolderAuto) folders.add(Bukkit.getUpdateFolderFile());
        for (File folder : folders) {
            File[] files = folder.listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (!f.isFile() || !f.getName().toLowerCase(Locale.ROOT).endsWith(".jar")) continue;
                String path = f.getAbsolutePath();
                String now = f.length() + ":" + f.lastModified();
                present.add(path);
                if (now.equals(spoken.get(path))) continue;
                if (now.equals(settling.get(path))) ready.add(f); // unchanged for a whole scan
                else settling.put(path, now); // still arriving
            }
        }
        spoken.keySet().retainAll(present); // a jar that comes back reads as new
        settling.keySet().retainAll(present);
        if (ready.isEmpty()) return;
        File jar = ready.get(0); // one at a time
        boolean fromUpdates = !jar.getParentFile().equals(incoming);
        spoken.put(jar.getAbsolutePath(), jar.length() + ":" + jar.lastModified()); // heard it whatever the verdict

        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            JarInfo info = null;
            String problem = null;
            try {
                info = JarInfo.read(jar); // reads the jar's description, never runs the jar
            } catch (IOException | RuntimeException e) {
                problem = e.getMessage();
            }
            final JarInfo read = info;
            final String why = problem;
            Bukkit.getScheduler().runTask(this, () -> {
                if (read == null) {
                    if (!fromUpdates) tellAdmins(msg("watch.bad", "file", jar.getName(), "why", String.valueOf(why)));
                    return;
                }
                org.bukkit.plugin.Plugin existing = find(read.name);
                if (fromUpdates && existing == null) return; // never install a new plugin from the update folder
                if (unfit(read) != null) {  // never install what this server cannot run
                    if (!fromUpdates) tellAdmins(msg("watch.bad", "file", jar.getName(), "why", unfit(read)));
                    return;
                }
                Verdict verdict = verdict(read, existing);
                boolean go = verdict.level == Verdict.Level.SAFE && verdict.declared
                    && (fromUpdates ? updateFolderAuto : incomingAuto);
                if (go && !busy) {
                    install(Bukkit.getConsoleSender(), jar, read, true, "install " + jar.getName());
                } else if (!fromUpdates) {
                    tellAdmins(msg("watch.waiting", "file", jar.getName(), "name", read.name,
                        "version", String.valueOf(read.version), "verdict", verdictText(verdict)));
                    for (Verdict.Reason r : verdict.reasons)
                        tellAdmins(line("check.reason", "reason", reason(r)));
                }
            });
        });
    }

    /** The plugin a name means, if one is loaded. */
    org.bukkit.plugin.Plugin find(String name) {
        if (name == null) return null;
        for (org.bukkit.plugin.Plugin p : Bukkit.getPluginManager().getPlugins())
            if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The jar in plugins/ a plugin runs from: the one Bukkit reports, the one recorded in undo.properties, or one whose description names the plugin. */
    File originalJar(org.bukkit.plugin.Plugin plugin) {
        File pluginsDir = getDataFolder().getParentFile();
        File reported = Engine.jarOf(plugin);
        if (reported != null && reported.isFile() && sameFile(pluginsDir, reported.getParentFile()))
            return reported;
        String mine = undo.getProperty(key(plugin.getName(), "file"));  // the jar recorded when Jarswap put it in
        if (mine != null) {
            File f = new File(pluginsDir, mine);
            if (f.isFile() && plugin.getName().equals(JarInfo.nameOf(f))) return f;
        }
        File byName = null;
        for (File f : jars(pluginsDir)) {  // several jars may name the plugin: prefer the one the reported jar's name starts with
            if (!plugin.getName().equals(JarInfo.nameOf(f))) continue;
            if (reported != null && reported.getName().startsWith(f.getName().substring(0, f.getName().length() - 4)))
                return f;
            if (byName == null) byName = f;
        }
        return byName;
    }

    /** What the jar this plugin runs from declares, or null; cached by path, size and time. */
    JarInfo installedInfo(org.bukkit.plugin.Plugin plugin) {
        File jar = originalJar(plugin);
        if (jar == null || !jar.isFile()) return null;
        String key = jar.getAbsolutePath() + ":" + jar.length() + ":" + jar.lastModified();
        JarInfo cached = infoCache.get(key);
        if (cached != null) return cached;
        try {
            JarInfo info = JarInfo.read(jar);
            infoCache.put(key, info);
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The verdict on one move: what the incoming jar says, what is installed, and what is loaded on top. Any side may be absent. */
    Verdict verdict(JarInfo incoming, org.bukkit.plugin.Plugin existing) {
        JarInfo installed = existing == null ? null : installedInfo(existing);
        Verdict.Loaded loaded = existing == null ? Verdict.Loaded.none() : dependents(existing);
        if (incoming == null && installed == null) return Verdict.unknown();
        return Verdict.of(incoming, installed, loaded, restartOnly, getName());
    }

    /** Everything that declares itself a consumer of a plugin, sorted by how it depends on it. */
    private Verdict.Loaded dependents(org.bukkit.plugin.Plugin target) {
        List<String> hard = new ArrayList<>();
        List<String> soft = new ArrayList<>();
        List<String> softNotHot = new ArrayList<>();
        walk(target, hard, soft, softNotHot, new ArrayList<>());
        return new Verdict.Loaded(hard, soft, softNotHot);
    }

    /** What has to stop around a swap of target: every soft-consumer whose jar says "jarswap: hot", nearest first. */
    private List<org.bukkit.plugin.Plugin> followers(org.bukkit.plugin.Plugin target) {
        List<org.bukkit.plugin.Plugin> out = new ArrayList<>();
        walk(target, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), out);
        return out;
    }

    /** One breadth-first walk from target through its hot soft-consumers, since stopping a follower can strand another. */
    private void walk(org.bukkit.plugin.Plugin target, List<String> hard, List<String> soft,
                      List<String> softNotHot, List<org.bukkit.plugin.Plugin> followers) {
        List<org.bukkit.plugin.Plugin> queue = new ArrayList<>();
        queue.add(target);
        for (int i = 0; i < queue.size(); i++) {
            org.bukkit.plugin.Plugin at = queue.get(i);
            Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            names.add(at.getName());
            try { names.addAll(at.getDescription().getProvides()); } catch (Throwable ignored) { } // getProvides is missing on older APIs
            List<String> before = at.getDescription().getLoadBefore();
            for (org.bukkit.plugin.Plugin p : Bukkit.getPluginManager().getPlugins()) {
                if (p == target || queue.contains(p) || !p.isEnabled()) continue;
                org.bukkit.plugin.PluginDescriptionFile d = p.getDescription();
                if (containsAny(d.getDepend(), names)) {                  // hard dependency on what is leaving
                    if (!hard.contains(p.getName())) hard.add(p.getName());
                } else if ((containsAny(d.getSoftDepend(), names) || containsIgnoreCase(before, p.getName())) && !soft.contains(p.getName())) {
                    soft.add(p.getName());
                    JarInfo info = p == this ? null : installedInfo(p); // Jarswap itself never follows
                    if (info != null && info.hot()) {  // the follower declared itself hot
                        queue.add(p);
                        followers.add(p);
                    } else {
                        softNotHot.add(p.getName());
                    }
                }
            }
        }
    }

    /** Stops the followers of target, deepest first, and returns their jars so they can be started again. */
    private List<File> stopFollowers(CommandSender who, org.bukkit.plugin.Plugin target) {
        List<org.bukkit.plugin.Plugin> following = followers(target);
        List<File> jars = new ArrayList<>();
        for (org.bukkit.plugin.Plugin p : following) jars.add(originalJar(p));
        for (int i = following.size() - 1; i >= 0; i--) {  // deepest consumer first
            org.bukkit.plugin.Plugin p = following.get(i);
            List<String> left = engine.unload(p);
            if (!left.isEmpty()) tell(who, msg("left", "name", p.getName(), "what", join(left)));
        }
        return jars;
    }

    /** Starts the followers again; one that fails is recorded and taken down if it did not enable. */
    private void startFollowers(CommandSender who, List<File> jars, String target) {
        List<String> names = new ArrayList<>();
        for (File jar : jars) {
            if (jar == null) continue;
            Engine.Outcome out = engine.load(jar);
            String name = out.plugin != null ? out.plugin.getName() : jar.getName();
            if (out.ok()) { names.add(name); continue; }
            if (out.plugin != null && !out.plugin.isEnabled()) engine.unload(out.plugin);  // take down what did not take
            record(who, line("followers.failed", "name", name, "target", target, "why", out.problem), true);
        }
        if (!names.isEmpty()) tell(who, msg("followers.done", "names", JarInfo.join(names), "target", target));
    }

    private static boolean containsAny(List<String> list, Set<String> names) {
        if (list == null) return false;
        for (String s : list) if (names.contains(s)) return true;
        return false;
    }

    private static boolean containsIgnoreCase(List<String> list, String name) {
        if (list == null) return false;
        for (String s : list) if (s.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** Java feature version this JVM reports (8, 11, 17, 21): what a jar's floor is measured against. */
    static int serverJava() {
        String v = System.getProperty("java.specification.version", "8");
        if (v.startsWith("1.")) v = v.substring(2); // pre-9 names versions "1.8"
        try {
            return Integer.parseInt(v.replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            return 8;
        }
    }

    /** Why this server cannot run the jar, or null when it can: only the Java floor counts. */
    String unfit(JarInfo info) {
        if (info.java > serverJava())
            return line("why.java", "needs", String.valueOf(info.java), "has", String.valueOf(serverJava()));
        return null;
    }

    String verdictText(Verdict v) {
        if (v.level == Verdict.Level.RESTART) return line("verdict.restart");
        if (v.level == Verdict.Level.RISK) return line("verdict.risk");
        return line(v.declared ? "verdict.safe-declared" : "verdict.safe");
    }

    String reason(Verdict.Reason r) {
        return raw(r.key).replace("{value}", r.value);
    }

    /** Installs or updates from a jar, deciding what to do by what is loaded. Runs on the main thread. */
    void install(CommandSender who, File jar, JarInfo info, boolean confirmed, String command) {
        if (busy) { who.sendMessage(msg("busy")); return; }
        if (cannot != null) { who.sendMessage(msg("status.cannot", "why", cannot)); return; }

        // a jar this Java cannot run is refused outright
        String no = unfit(info);
        if (no != null) {
            who.sendMessage(msg("install.bad-jar", "file", jar.getName(), "why", no));
            return;
        }

        org.bukkit.plugin.Plugin existing = find(info.name);
        String version = String.valueOf(info.version);
        File pluginsDir = getDataFolder().getParentFile();
        File oldJar = existing == null ? null : originalJar(existing);

        if (oldJar != null && sameFile(oldJar, jar)) {
            who.sendMessage(msg("install.same", "name", info.name, "version", version));
            return;
        }

        Verdict verdict = verdict(info, existing);
        if (verdict.level == Verdict.Level.RESTART) {
            who.sendMessage(msg("check.jar", "name", info.name, "version", version,
                "file", jar.getName(), "verdict", verdictText(verdict)));
            for (Verdict.Reason r : verdict.reasons)
                who.sendMessage(line("check.reason", "reason", reason(r)));
            queue(who, jar, info, existing, oldJar);
            return;
        }

        if (verdict.level == Verdict.Level.RISK && !confirmed) {  // a risky swap needs confirming
            who.sendMessage(msg("check.jar", "name", info.name, "version", version,
                "file", jar.getName(), "verdict", verdictText(verdict)));
            for (Verdict.Reason r : verdict.reasons)
                who.sendMessage(line("check.reason", "reason", reason(r)));
            who.sendMessage(msg("install.needs-confirm", "name", info.name,
                "version", version, "command", command));
            return;
        }

        String fileName = Names.safe(jar.getName(), info);
        File target = new File(pluginsDir, fileName);
        if (target.exists() && (oldJar == null || !sameFile(target, oldJar))) {
            who.sendMessage(msg("install.name-taken", "file", fileName, "name", info.name));
            return;
        }

        busy = true;
        try {
            if (existing == null) installNew(who, jar, info, target);
            else update(who, jar, info, existing, oldJar, target);
        } finally {
            busy = false;
        }
    }

    private void installNew(CommandSender who, File jar, JarInfo info, File target) {
        String version = String.valueOf(info.version);
        try {
            move(jar, target);
        } catch (IOException e) {
            who.sendMessage(msg("install.move-failed", "why", String.valueOf(e.getMessage())));
            return;
        }
        Engine.Outcome out = engine.load(target);
        if (!out.ok()) {
            if (out.plugin != null) engine.unload(out.plugin); // take down what does not work
            File aside = aside(failed, null, target.getName());
            try { move(target, aside); }
            catch (IOException e) { getLogger().warning("Could not move " + target.getName() + " to failed/: " + e.getMessage()); }
            record(who, line("install.failed-new", "name", info.name,
                "version", version, "why", out.problem), true);
            return;
        }
        undo.setProperty(key(info.name, "kind"), "install");   // undo can take it out again
        undo.setProperty(key(info.name, "file"), target.getName());
        undo.remove(key(info.name, "backup"));
        saveUndo();
        record(who, line("install.installed", "name", info.name, "version", version), false);
    }

    private void update(CommandSender who, File jar, JarInfo info, org.bukkit.plugin.Plugin existing,
                        File oldJar, File target) {
        String name = existing.getName();

        if (oldJar == null || !oldJar.isFile()) {
            who.sendMessage(msg("install.move-failed", "why", "the jar " + name + " runs from was not found"));
            return;
        }

        // followers stop first and come back however the swap ends
        List<File> following = stopFollowers(who, existing);
        try {
            swap(who, jar, info, existing, oldJar, target);
        } finally {
            startFollowers(who, following, name);
        }
    }

    private void swap(CommandSender who, File jar, JarInfo info, org.bukkit.plugin.Plugin existing,
                      File oldJar, File target) {
        String version = String.valueOf(info.version);
        String name = existing.getName();
        String old = existing.getDescription().getVersion();

        List<String> left = engine.unload(existing);
        if (!left.isEmpty()) tell(who, msg("left", "name", name, "what", join(left)));

        File kept = aside(backup, name, oldJar.getName());
        try {
            move(oldJar, kept);
        } catch (IOException e) {
            // the old jar cannot be moved: load it again and queue the new one for the next start
            Engine.Outcome back = engine.load(oldJar);
            String queued = queueFile(jar, new File(Bukkit.getUpdateFolderFile(), oldJar.getName()));
            record(who, line("install.locked", "name", name, "old", old, "why", String.valueOf(e.getMessage()))
                + (back.ok() ? "" : " (" + back.problem + ")")
                + (queued == null ? "" : " (" + queued + ")"), true);
            return;
        }

        try {
            move(jar, target);
        } catch (IOException e) {
            String why2 = restore(kept, oldJar);
            record(who, line("install.move-failed",  "why", String.valueOf(e.getMessage()))
                + (why2 == null ? "" : " " + why2), true);
            return;
        }

        Engine.Outcome out = engine.load(target);
        if (out.ok()) {
            undo.setProperty(key(name, "kind"), "update");
            undo.setProperty(key(name, "file"), target.getName());
            undo.setProperty(key(name, "backup"), kept.getName());
            saveUndo();
            prune(name);
            record(who, line("install.updated", "name", name, "old", old, "version", version), false);
            return;
        }

        // rollback: set the new jar aside and put the old jar and plugin back
        if (out.plugin != null) engine.unload(out.plugin);
        File aside = aside(failed, null, target.getName());
        try { move(target, aside); }
        catch (IOException e) { getLogger().warning("Could not move " + target.getName() + " to failed/: " + e.getMessage()); }

        String why2 = restore(kept, oldJar);
        if (why2 == null)
            record(who, line("install.rolled-back", "name",  name,
                "version", version, "old", old, "why", out.problem), true);
        else
            record(who, line("install.rollback-failed", "name", name,
                "version", version, "old", old, "why", out.problem, "why2", why2), true);
    }

    /** Put oldJar from backup/ back and load it. null on success, otherwise what went wrong. */
    private String restore(File kept, File oldJar) {
        try { move(kept, oldJar); }
        catch (IOException e) { return "its jar could not be moved back from backup/: " + e.getMessage(); }
        Engine.Outcome back = engine.load(oldJar);
        if (back.ok()) return null;
        if (back.plugin != null && !back.plugin.isEnabled()) engine.unload(back.plugin);
        return back.problem;
    }

    /** Puts the jar where the server picks it up on its next start. */
    private void queue(CommandSender who, File jar, JarInfo info, org.bukkit.plugin.Plugin existing, File oldJar) {
        String version = String.valueOf(info.version);
        File to;
        if (existing != null && oldJar != null) {
            to = new File(Bukkit.getUpdateFolderFile(), oldJar.getName());   // the name Bukkit swaps by itself
        } else {
            to = new File(getDataFolder().getParentFile(), Names.safe(jar.getName(), info));
            if (to.exists()) {
                who.sendMessage(msg("install.name-taken", "file", to.getName(), "name", info.name));
                return;
            }
        }
        String problem = queueFile(jar, to);
        if (problem != null) {
            who.sendMessage(msg("install.queue-failed", "name", info.name, "version", version, "why", problem));
            return;
        }
        record(who, line(existing != null ? "install.queued-update" : "install.queued-new",
            "name", info.name, "version", version), false);
    }

    private String queueFile(File jar, File to) {
        if (sameFile(jar, to)) return null;
        try {
            File folder = to.getParentFile();
            if (!folder.isDirectory() && !folder.mkdirs()) return "cannot make " + folder.getName() + "/";
            Files.move(jar.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (IOException e) {
            return String.valueOf(e.getMessage());
        }
    }

    /** Reloads the plugin from its own jar in plugins/. */
    void restart(CommandSender who, org.bukkit.plugin.Plugin plugin, boolean confirmed) {
        if (busy) { who.sendMessage(msg("busy")); return; }
        if (cannot != null) { who.sendMessage(msg("status.cannot", "why", cannot)); return; }

        String name = plugin.getName();
        String version = plugin.getDescription().getVersion();

        if (!allowed(who, plugin, confirmed, "restart " + name)) return;

        File jar = originalJar(plugin);
        if (jar == null || !jar.isFile()) {
            who.sendMessage(msg("install.move-failed", "why", "the jar " + name + " runs from was not found"));
            return;
        }

        busy = true;
        try {
            // followers stop and start as in a swap
            List<File> following = stopFollowers(who, plugin);
            List<String> left = engine.unload(plugin);
            if (!left.isEmpty()) tell(who, msg("left", "name", name, "what", join(left)));
            Engine.Outcome out = engine.load(jar);
            if (out.ok()) {
                record(who, line("restart.done", "name", name, "version", version), false);
            } else {
                if (out.plugin != null && !out.plugin.isEnabled()) engine.unload(out.plugin);
                record(who, line("restart.failed", "name", name, "version", version,
                    "why", out.problem), true);
            }
            startFollowers(who, following, name);
        } finally {
            busy = false;
        }
    }

    /** Whether a loaded plugin may be touched: safe always, risky only when confirmed; otherwise says why not. */
    private boolean allowed(CommandSender who, org.bukkit.plugin.Plugin plugin, boolean confirmed, String command) {
        Verdict verdict = verdict(null, plugin);
        if (verdict.level != Verdict.Level.SAFE && !(verdict.level == Verdict.Level.RISK && confirmed)) {
            String name = plugin.getName();
            String version = plugin.getDescription().getVersion();
            who.sendMessage(msg("check.plugin", "name", name, "version", version,
                "verdict", verdictText(verdict)));
            for (Verdict.Reason r : verdict.reasons)
                who.sendMessage(line("check.reason", "reason", reason(r)));
            if (verdict.level == Verdict.Level.RISK)  // only a risk can be confirmed
                who.sendMessage(msg("install.needs-confirm", "name", name,
                    "version", version, "command", command));
            return false;
        }
        return true;
    }

    /** Takes back an install, or puts the backed-up jar from the last update into incoming/ and installs it like any other jar. */
    void undo(CommandSender who, String wanted, boolean confirmed) {
        if (busy) { who.sendMessage(msg("busy")); return; }
        if (cannot != null) { who.sendMessage(msg("status.cannot", "why", cannot)); return; }

        org.bukkit.plugin.Plugin plugin = find(wanted);
        String name = plugin != null ? plugin.getName() : wanted; // the name as given when nothing is loaded by it
        String kind = undo.getProperty(key(name, "kind"));
        if (kind == null) {
            who.sendMessage(msg("undo.none", "name", name));
            return;
        }
        if (plugin == null) {
            who.sendMessage(msg("not-loaded", "name", name));
            return;
        }

        if (kind.equals("update")) { // an update: reinstall the backed-up jar
            File kept = new File(new File(backup, name.replaceAll("[^A-Za-z0-9._+\\-]", "_")),
                String.valueOf(undo.getProperty(key(name, "backup"))));
            if (!kept.isFile()) {
                who.sendMessage(msg("undo.gone", "name", name));
                return;
            }
            JarInfo info;
            try {
                info = JarInfo.read(kept);
            } catch (IOException e) {
                who.sendMessage(msg("install.bad-jar", "file", kept.getName(), "why", String.valueOf(e.getMessage())));
                return;
            }
            File copy = new File(incoming, kept.getName().replaceFirst("^\\d{8}-\\d{6}-", ""));
            try {
                Files.copy(kept.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                who.sendMessage(msg("install.move-failed", "why", String.valueOf(e.getMessage())));
                return;
            }
            spoken.put(copy.getAbsolutePath(), copy.length() + ":" + copy.lastModified());
            install(who, copy, info, confirmed, "undo " + name);
            return;
        }

        if (!allowed(who, plugin, confirmed, "undo " + name)) return;
        String version = plugin.getDescription().getVersion();
        File jar = originalJar(plugin);

        busy = true;
        try {
            // followers come back without it; only this plugin's jar is moved to backup/
            List<File> following = stopFollowers(who, plugin);
            List<String> left = engine.unload(plugin);
            if (!left.isEmpty()) tell(who, msg("left", "name", name, "what", join(left)));
            startFollowers(who, following, name);
            if (jar != null && jar.isFile()) {
                try {
                    move(jar, aside(backup, name, jar.getName()));
                } catch (IOException e) {
                    getLogger().warning("Could not move " + jar.getName() + " to backup/: " + e.getMessage());
                }
            }
            undo.remove(key(name, "kind"));
            undo.remove(key(name, "file"));
            undo.remove(key(name, "backup"));
            saveUndo();
            record(who, line("undo.removed", "name", name, "version", version), false);
        } finally {
            busy = false;
        }
    }

    private static boolean sameFile(File a, File b) {
        try {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return a.getAbsoluteFile().equals(b.getAbsoluteFile());
        }
    }

    /** Moves a file, atomically where the file system allows it. */
    private static void move(File from, File to) throws IOException {
        File folder = to.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs())
            throw new IOException("cannot make " + folder);
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            Files.move(from.toPath(), to.toPath());
        }
    }

    /** folder/<stamp>-<name>, never overwrites. */
    private File aside(File root, String plugin, String fileName) {
        File folder = plugin == null ? root : new File(root, plugin.replaceAll("[^A-Za-z0-9._+\\-]", "_"));
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        File f = new File(folder, stamp + "-" + fileName);
        for (int i = 2; f.exists(); i++) f = new File(folder, stamp + "-" + i + "-" + fileName);
        return f;
    }

    private void prune(String plugin) {
        File[] files = new File(backup, plugin.replaceAll("[^A-Za-z0-9._+\\-]", "_")).listFiles();
        if (files == null || files.length <= backupsKeep) return;
        java.util.Arrays.sort(files, new java.util.Comparator<File>() {  // newest first, by the stamp in the name
            @Override
            public int compare(File a, File b) {
                return b.getName().compareTo(a.getName());
            }
        });
        for (int i = backupsKeep; i < files.length; i++) {
            if (!files[i].delete()) getLogger().warning("Could not delete the old backup " + files[i].getName());
        }
    }

    private static String key(String plugin, String what) {
        return plugin.toLowerCase(Locale.ROOT) + "." + what;
    }

    private void loadUndo() {
        if (!undoFile.isFile()) return;
        try (InputStream in = new FileInputStream(undoFile)) {
            undo.load(in);
        } catch (IOException e) {
            getLogger().warning("Could not read undo.properties: " + e.getMessage());
        }
    }

    private void saveUndo() {
        try (OutputStream out = new FileOutputStream(undoFile)) {
            undo.store(out, "Jarswap: what /jarswap undo takes back for each plugin. Do not edit.");
        } catch (IOException e) {
            getLogger().warning("Could not save undo.properties: " + e.getMessage());
        }
    }

    /** Writes to history.log, keeps the last five lines for status, logs it, and tells the sender and, if announce is on, the other admins. */
    private void record(CommandSender who, String text, boolean problem) {
        String plain = ChatColor.stripColor(text);
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        recent.addFirst(stamp + " " + plain);
        while (recent.size() > 5) recent.removeLast();
        try {
            Files.write(historyFile.toPath(),
                (stamp + " [" + who.getName() + "] " + plain + System.lineSeparator())
                    .getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            getLogger().warning("Could not write history.log: " + e.getMessage());
        }
        String prefix = messages.getString("prefix");
        String out = ChatColor.translateAlternateColorCodes('&', prefix == null ? "" : prefix) + text;
        boolean console = who == Bukkit.getConsoleSender();
        if (!console) who.sendMessage(out);  // console logs through getLogger() already below
        if (problem) getLogger().warning(plain); else getLogger().info(plain);
        if (announce) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p != who && p.hasPermission("jarswap.admin")) p.sendMessage(out);
            }
        }
    }

    private void tell(CommandSender who, String text) {
        who.sendMessage(text);
        if (who != Bukkit.getConsoleSender()) getLogger().warning(ChatColor.stripColor(text)); // a player's message goes to the log too
    }

    /** Console and Jarswap admins: where a background event announces itself. */
    private void tellAdmins(String text) {
        Bukkit.getConsoleSender().sendMessage(text);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("jarswap.admin")) p.sendMessage(text);
        }
    }

    private static String join(List<String> parts) {
        StringBuilder s = new StringBuilder();
        for (String p : parts) s.append(s.length() == 0 ? "" : "; ").append(p);
        return s.toString();
    }

    Fetch fetch() { return fetch; }

    List<String> hosts() { return hosts; }

    long maxBytes() { return maxBytes; }

    boolean busy() { return busy; }

    /** Every .jar in folder, sorted. */
    static List<File> jars(File folder) {
        List<File> out = new ArrayList<>();
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".jar")) out.add(f);
            }
        }
        Collections.sort(out);
        return out;
    }

    /** Stops the watcher reporting a jar that was just dealt with. */
    void handled(File jar) {
        if (jar.isFile())
            spoken.put(jar.getAbsolutePath(), jar.length() + ":" + jar.lastModified());
    }

    List<String> status() {
        List<String> lines = new ArrayList<>();
        lines.add(ChatColor.GOLD + Banner.line(VERSION, false));
        if (cannot != null) {
            lines.add(msg("status.cannot", "why", cannot));
            return lines;
        }
        lines.add(line(incomingAuto && scanSeconds > 0 ? "status.auto-on" : "status.auto-off"));
        List<File> waiting = jars(incoming);
        lines.add(line(waiting.isEmpty() ? "status.waiting-none" : "status.waiting"));
        for (File f : waiting) lines.add(describe(f, false));
        List<String> updates = new ArrayList<>();
        for (File f : jars(Bukkit.getUpdateFolderFile())) {
            String d = describe(f, true);
            if (d != null) updates.add(d);
        }
        if (!updates.isEmpty()) {
            lines.add(line("status.update-folder"));
            lines.addAll(updates);
        }
        if (!recent.isEmpty()) {
            lines.add(line("status.last"));
            for (String r : recent) lines.add(line("status.last-line", "line", r));
        }
        return lines;
    }

    private String describe(File f, boolean onlyLoaded) {
        try {
            JarInfo info = JarInfo.read(f);
            org.bukkit.plugin.Plugin existing = find(info.name);
            if (onlyLoaded && existing == null) return null; // update folder: only jars of loaded plugins
            if (unfit(info) != null)
                return line("status.bad-line", "file", f.getName(), "why", unfit(info));
            return line("status.line", "file", f.getName(), "name", info.name,
                "version", String.valueOf(info.version), "verdict", verdictText(verdict(info, existing)));
        } catch (IOException | RuntimeException e) {
            return onlyLoaded ? null
                : line("status.bad-line", "file", f.getName(), "why", String.valueOf(e.getMessage()));
        }
    }

    /** "/jarswap telemetry": what is sent from this server, where to, and how to turn it on or off. */
    void telemetry(CommandSender s) {
        if (telemetry.endpoint() == null) {
            s.sendMessage(msg("telemetry.none"));
            return;
        }
        s.sendMessage(msg("telemetry.state",
            "state", raw(telemetry.running() ? "telemetry.on" : "telemetry.off"), "endpoint", String.valueOf(telemetry.endpoint())));
        s.sendMessage(line("telemetry.id", "id", telemetry.id()));
        Telemetry.Last last = telemetry.last();
        SimpleDateFormat when = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        if (last == null) {
            s.sendMessage(line("telemetry.no-report"));
        } else {
            s.sendMessage(line("telemetry.last", "when", when.format(new Date(last.at)),
                "result", raw(last.result == Telemetry.Result.DELIVERED ? "telemetry.delivered"
                    : last.result == Telemetry.Result.REFUSED ? "telemetry.refused"
                    : last.result == Telemetry.Result.NETWORK ? "telemetry.no-connection" : "telemetry.not-made"))
                + (last.status > 0 ? " (HTTP " + last.status + ")" : ""));
        }
        if (telemetry.running() && telemetry.nextAt() > 0)
            s.sendMessage(line("telemetry.next", "when", when.format(new Date(telemetry.nextAt()))));
        if (last != null && !last.json.isEmpty())
            s.sendMessage(line("telemetry.data", "data", last.json));
        s.sendMessage(line(telemetry.running() ? "telemetry.turn-off" : "telemetry.turn-on"));
    }

    /** One message with the prefix in front, colour codes active. */
    String msg(String key, String... pairs) {
        String prefix = messages.getString("prefix");
        return ChatColor.translateAlternateColorCodes('&', prefix == null ? "" : prefix) + line(key, pairs);
    }

    /** The message for key with colour codes active and each {name} filled in from the pairs. */
    String line(String key, String... pairs) {
        String text = ChatColor.translateAlternateColorCodes('&', raw(key));
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", String.valueOf(pairs[i + 1]));
        }
        return text;
    }

    String raw(String key) {
        String text = messages.getString(key);
        return text == null ? key : text;
    }

    private YamlConfiguration loadMessages(String language) {
        String lang = language == null ? "en" : language.trim().toLowerCase(Locale.ROOT);
        String file = "messages_" + lang + ".yml";
        if (getResource(file) == null) {
            getLogger().warning("language: there are no messages in \"" + language + "\" (en, es); using English.");
            file = "messages_en.yml";
        }
        File onDisk = new File(getDataFolder(), file);
        if (!onDisk.exists()) saveResource(file, false);
        // Defaults fall back to the jar, so a line added by an update keeps working.
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(onDisk);
        YamlConfiguration defaults = bundled(file);
        if (defaults != null) loaded.setDefaults(defaults);
        return loaded;
    }

    private YamlConfiguration bundled(String name) {
        InputStream in = getResource(name);
        if (in == null) return null;
        try (java.io.Reader reader = new java.io.InputStreamReader(in, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            return null;
        }
    }
}
