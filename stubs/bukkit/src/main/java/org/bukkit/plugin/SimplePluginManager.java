package org.bukkit.plugin;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.event.*;
import org.bukkit.event.server.*;
import org.bukkit.plugin.java.*;

/** Stand-in for Bukkit's plugin manager, with its fields: each plugin is loaded from its jar by a class loader of its own, jar first. */
public final class SimplePluginManager implements PluginManager {
    private final Server server;
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Plugin> lookupNames = new HashMap<>();
    private final SimpleCommandMap commandMap;
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>(); // plugin, listener, method

    public SimplePluginManager(Server instance, SimpleCommandMap commandMap) {
        server = instance;
        this.commandMap = commandMap;
    }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    /**
     * Does not check that hard dependencies are loaded, whereas Bukkit's loader throws
     * UnknownDependencyException.
     */
    public Plugin loadPlugin(File file) throws InvalidPluginException {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader()) {
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> c = findLoadedClass(name);
                        try {
                            return c != null ? c : findClass(name);
                        } catch (ClassNotFoundException e) {
                            return super.loadClass(name, resolve);
                        }
                    }
                }
            };
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) throw new InvalidPluginException("no plugin.yml in " + file.getName());
            URLConnection connection = yml.openConnection();
            connection.setUseCaches(false);
            PluginDescriptionFile description;
            try (InputStream in = connection.getInputStream()) {
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(server, description, file);
            plugins.add(plugin);
            lookupNames.put(description.getName(), plugin);
            for (String provided : description.getProvides()) lookupNames.put(provided, plugin);
            return plugin;
        } catch (InvalidPluginException e) {
            throw e;
        } catch (Exception | LinkageError e) {
            throw new InvalidPluginException(e);
        }
    }

    /** Registers its commands, enables it and tells the listeners; a plugin whose onEnable throws is disabled again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        JavaPlugin p = (JavaPlugin) plugin;
        for (String name : p.getDescription().getCommands().keySet())
            commandMap.register(p.getName().toLowerCase(Locale.ROOT), p.getCommand(name));
        try {
            p.setEnabled(true);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getName()
                + " v" + p.getDescription().getVersion(), e);
            disablePlugin(p);
            return;
        }
        callEvent(new PluginEnableEvent(p));
    }

    /**
     * Fires no PluginDisableEvent, whereas Bukkit fires one before disabling.
     */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h[0] == plugin);
    }

    /**
     * Accepts a disabled plugin, which Bukkit refuses with IllegalPluginAccessException, and skips
     * inherited methods.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1) continue;
            m.setAccessible(true);
            handlers.add(new Object[] {plugin, listener, m});
        }
    }

    /**
     * Runs handlers in the order they were registered, whereas Bukkit orders them by
     * EventPriority.
     */
    public void callEvent(Event event) {
        for (Object[] h : handlers) {
            Method m = (Method) h[2];
            if (!m.getParameterTypes()[0].isInstance(event)) continue;
            try {
                m.invoke(h[1], event);
            } catch (Exception e) {
                server.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                    + " to " + ((Plugin) h[0]).getName(), e);
            }
        }
    }
}
