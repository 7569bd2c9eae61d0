package org.bukkit;

import java.io.*;
import java.util.*;
import java.util.logging.*;

import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.*;

/** Stand-in for Bukkit's static facade: hands each call to the one server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() { }

    /**
     * Replaces a server that is already set, unlike Bukkit, which throws when a server is set
     * twice.
     */
    public static void setServer(Server running) { server = running; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static File getUpdateFolderFile() { return server.getUpdateFolderFile(); }

    public static String getVersion() { return server.getVersion(); }

    public static Logger getLogger() { return server.getLogger(); }
}
