/*
 * Bukkit's Server declares many more methods.
 */
package org.bukkit;

import java.io.*;
import java.util.*;
import java.util.logging.*;

import org.bukkit.command.*;
import org.bukkit.entity.*;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.*;

/** Stand-in for Bukkit's Server. */
public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    CommandSender getConsoleSender();

    Collection<? extends Player> getOnlinePlayers();

    File getUpdateFolderFile();

    String getVersion();

    Logger getLogger();
}
