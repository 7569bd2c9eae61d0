package standin;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.*;

/** Stand-in for a Bukkit server, not a game: plugins/*.jar, a main thread of 20 ticks a second, a console on standard input. */
public final class StandInServer implements Server, BukkitScheduler {
    private final File root;
    private final Logger logger = Logger.getAnonymousLogger();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final SimplePluginManager pluginManager = new SimplePluginManager(this, commandMap);
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "async");
        t.setDaemon(true);
        return t;
    });
    private volatile long ticks;
    private final CommandSender console;

    /** A server in root that prints its log and console to out. */
    public StandInServer(File root, PrintStream out) {
        this.root = root.getAbsoluteFile();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                out.println("[" + r.getLevel() + "] " + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(out);
            }

            public void flush() { }

            public void close() { }
        });
        console = new CommandSender() {
            public void sendMessage(String message) { out.println(ChatColor.stripColor(message)); }

            public String getName() { return "CONSOLE"; }

            public boolean hasPermission(String name) { return true; }
        };
        Bukkit.setServer(this);
    }

    /** Puts plugins/update/ jars over the same-named ones, loads plugins/*.jar and enables them, depend and softdepend first. */
    public void start() throws IOException {
        File plugins = new File(root, "plugins");
        File[] updates = getUpdateFolderFile().listFiles();
        for (File update : updates == null ? new File[0] : updates) {
            File target = new File(plugins, update.getName());
            if (target.isFile()) Files.move(update.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File[] jars = plugins.listFiles((dir, name) -> name.endsWith(".jar"));
        List<Plugin> todo = new ArrayList<>();
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                Plugin plugin = pluginManager.loadPlugin(jar);
                plugin.onLoad();
                todo.add(plugin);
            } catch (InvalidPluginException e) {
                logger.severe("Could not load " + jar.getName() + ": " + e.getMessage());
            }
        }
        while (!todo.isEmpty()) {
            Plugin next = todo.get(0);
            for (Plugin p : todo) {
                List<String> first = new ArrayList<>(p.getDescription().getDepend());
                first.addAll(p.getDescription().getSoftDepend());
                // Unlike Bukkit, which refuses plugins whose hard depend is missing, such a plugin
                // is still enabled here, and on a cycle the first remaining plugin goes first.
                if (todo.stream().noneMatch(q -> first.contains(q.getName()))) { next = p; break; }
            }
            todo.remove(next);
            pluginManager.enablePlugin(next);
        }
        logger.info("Done. Type \"stop\" to end.");
    }

    /** Runs one console line on the main thread; false once it was "stop". */
    public boolean dispatch(String line) {
        if (line.trim().equals("stop")) {
            Plugin[] all = pluginManager.getPlugins();
            for (int i = all.length - 1; i >= 0; i--) pluginManager.disablePlugin(all[i]);
            return false;
        }
        try {
            if (!commandMap.dispatch(console, line) && !line.trim().isEmpty()) console.sendMessage("Unknown command.");
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Command failed: " + line, e);
        }
        return true;
    }

    /** One tick: runs the main-thread tasks that are due. */
    public void tick() {
        ticks++;
        for (Task t : tasks) {
            if (t.cancelled || t.next > ticks) continue;
            // Bukkit turns a period of 0 into 1 so the task repeats every tick; here it runs once.
            if (t.period > 0) t.next = ticks + t.period; else t.cancelled = true;
            try {
                t.run.run();
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "A task failed", e);
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable run;
        final long period;
        volatile long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable run, long delay, long period) {
            this.plugin = plugin;
            this.run = run;
            this.period = period;
            next = ticks + Math.max(1, delay);
        }

        public void cancel() { cancelled = true; }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, -1); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(plugin, task, delay, period);
        tasks.add(t);
        return t;
    }

    /**
     * Bukkit rejects a null or disabled plugin, but any is accepted here, and cancelTasks misses
     * these tasks because they never join the tick list.
     */
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, 0, -1);
        async.execute(() -> {
            if (!t.cancelled) task.run();
        });
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancel();
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return this; }

    public CommandSender getConsoleSender() { return console; }

    public Collection<? extends Player> getOnlinePlayers() { return Collections.emptyList(); }

    public File getUpdateFolderFile() { return new File(root, "plugins/update"); }

    public String getVersion() { return "Bukkit stand-in 1.0"; }

    public Logger getLogger() { return logger; }

    /** Runs in the working folder until "stop" or the end of standard input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(""), System.out);
        server.start();
        boolean[] running = {true};
        server.runTaskAsynchronously(null, () -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) {
                String line = in.nextLine();
                server.runTask(null, () -> running[0] &= server.dispatch(line));
            }
            server.runTask(null, () -> running[0] &= server.dispatch("stop"));
        });
        while (running[0]) {
            server.tick();
            Thread.sleep(50);
        }
    }
}
