/*
 * Gives a plugin its name, logger, data folder, commands and jar contents once init has set them;
 * setEnabled maps state changes to onEnable or onDisable.
 */
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.logging.*;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.plugin.*;

/** Stand-in for Bukkit's JavaPlugin: a plugin made from its own jar by the plugin manager. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File file;
    private Logger logger;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Called by the plugin manager right after it made the plugin. */
    public final void init(Server server, PluginDescriptionFile description, File file) {
        this.server = server;
        this.description = description;
        this.file = file;
        logger = new Logger(description.getName(), null) {
            public void log(LogRecord record) {
                record.setMessage("[" + getName() + "] " + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(server.getLogger());
        for (String name : description.getCommands().keySet()) commands.put(name, new PluginCommand(name, this));
    }

    public void onLoad() { }

    public void onEnable() { }

    public void onDisable() { }

    /** Called by the plugin manager: runs onEnable or onDisable. */
    public final void setEnabled(boolean on) {
        if (enabled == on) return;
        enabled = on;
        if (on) onEnable(); else onDisable();
    }

    public final boolean isEnabled() { return enabled; }

    public final String getName() { return description.getName(); }

    public final PluginDescriptionFile getDescription() { return description; }

    public final File getDataFolder() { return new File(file.getParentFile(), getName()); }

    public final Logger getLogger() { return logger; }

    public final Server getServer() { return server; }

    protected final File getFile() { return file; }

    public PluginCommand getCommand(String name) { return commands.get(name); }

    /** A file of this plugin's own jar, or null. */
    public InputStream getResource(String filename) {
        URL url = ((URLClassLoader) getClass().getClassLoader()).findResource(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false); // the jar may be replaced on disk
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Unlike Bukkit, an existing file is skipped without warning, a resource absent from the jar
     * reaches Files.copy as null, and IOException is thrown, not logged.
     */
    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(getDataFolder(), resourcePath);
        if (out.exists() && !replace) return;
        out.getParentFile().mkdirs();
        try (InputStream in = getResource(resourcePath)) {
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() { saveResource("config.yml", false); }
}
