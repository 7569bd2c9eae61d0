package fyi.coolapps.jarswap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.util.*;
import java.util.logging.*;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;

/** Runs plugins in and out of the live server, through the plugin manager's own lists. */
final class Engine {

    /** What a load came to: the plugin (null when it did not load) and the problem (null when fine). */
    static final class Outcome {
        final Plugin plugin;
        final String problem;

        Outcome(Plugin plugin, String problem) {
            this.plugin = plugin;
            this.problem = problem;
        }

        boolean ok() { return plugin != null && plugin.isEnabled() && problem == null; }
    }

    /** null when plugins can be swapped on this server, else a short reason. */
    String selfTest() {
        try {
            SimplePluginManager manager = (SimplePluginManager) Bukkit.getPluginManager();
            field(manager, "plugins");
            field(manager, "lookupNames");
            field(field(manager, "commandMap"), "knownCommands");
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "the plugin manager's lists cannot be reached (" + e + ")";
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // in a superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The jar a plugin was loaded from, or null. */
    static File jarOf(Plugin plugin) {
        try {
            java.lang.reflect.Method getFile = JavaPlugin.class.getDeclaredMethod("getFile");
            getFile.setAccessible(true);
            return (File) getFile.invoke(plugin);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Loads, readies and enables the plugin in a jar; the problem is the loading error or the first thing logged at SEVERE meanwhile. */
    Outcome load(File jar) {
        List<String> severe = Collections.synchronizedList(new ArrayList<String>());
        Handler listen = new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (r.getLevel() == Level.SEVERE)
                    severe.add(r.getMessage() + (r.getThrown() == null ? "" : ": " + r.getThrown()));
            }

            @Override
            public void flush() { }

            @Override
            public void close() { }
        };
        Bukkit.getLogger().addHandler(listen);
        Plugin plugin = null;
        String problem = null;
        try {
            plugin = Bukkit.getPluginManager().loadPlugin(jar);
            plugin.onLoad();
            Bukkit.getPluginManager().enablePlugin(plugin);
        } catch (Exception | LinkageError e) {
            problem = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            Bukkit.getLogger().removeHandler(listen);
        }
        if (problem == null && !severe.isEmpty()) problem = severe.get(0);
        return new Outcome(plugin, problem);
    }

    /** Disables a plugin and takes it out of the server: its names, its commands, its class loader. Returns what was left behind, empty when all is gone. */
    List<String> unload(Plugin plugin) {
        List<String> left = new ArrayList<>();
        PluginManager manager = Bukkit.getPluginManager();
        try {
            manager.disablePlugin(plugin);
            ((List<?>) field(manager, "plugins")).remove(plugin);
            ((Map<?, ?>) field(manager, "lookupNames")).values().removeIf(p -> p == plugin); // its name and what it provides
            ((Map<?, ?>) field(field(manager, "commandMap"), "knownCommands")).values()
                .removeIf(c -> c instanceof PluginCommand && ((PluginCommand) c).getPlugin() == plugin);
        } catch (ReflectiveOperationException | RuntimeException e) {
            left.add("it could not be taken out: " + e);
        }
        ClassLoader loader = plugin.getClass().getClassLoader();
        try {
            if (loader instanceof URLClassLoader) ((URLClassLoader) loader).close();
        } catch (IOException e) {
            left.add("its class loader did not close: " + e.getMessage());
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && (t.getContextClassLoader() == loader || t.getClass().getClassLoader() == loader))
                left.add("its thread \"" + t.getName() + "\" still runs");
        }
        return left;
    }
}
