package fyi.coolapps.jarswap;

import java.io.*;
import java.net.*;
import java.util.*;

import org.bukkit.*;
import org.bukkit.event.*;
import org.bukkit.event.player.*;

/** Asks the maker's site for a newer Jarswap and tells admins who join of it. */
final class Updates implements Listener {

    private final Jarswap plugin;
    private volatile String newer, where;

    Updates(Jarswap plugin) {
        this.plugin = plugin;
    }

    /** The newer version, or null. */
    String newer() { return newer; }

    /** Looks for a newer version, and downloads it into the update folder when download; off the main thread. Returns the sentence to log. */
    String check(boolean download) {
        String url = System.getProperty("jarswap.updates", "https://coolapps.fyi/jarswap/latest");
        try {
            String[] answer = plugin.fetch().text(url).trim().split("\\s+");
            if (order(answer[0]).compareTo(order(Jarswap.VERSION)) <= 0) {
                newer = null;
                return plugin.line("update.none", "version", Jarswap.VERSION);
            }
            where = answer.length > 1 ? answer[1] : url;
            newer = answer[0];
            if (!download) return plugin.line("update.available", "version", newer, "url", where);
            File jar = plugin.fetch().jar(where, Bukkit.getUpdateFolderFile(), plugin.jarName(),
                Collections.singletonList(new URL(url).getHost()), plugin.maxBytes());
            return plugin.line("update.downloaded", "version", newer, "file", "plugins/update/" + jar.getName());
        } catch (IOException | RuntimeException e) {
            return plugin.line("update.failed", "why", String.valueOf(e.getMessage()));
        }
    }

    /** The version as text that sorts number by number. */
    static String order(String version) {
        StringBuilder order = new StringBuilder();
        for (String n : version.split("[^0-9]+")) order.append(String.format("%12s", n));
        return order.toString();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (newer != null && event.getPlayer().hasPermission("jarswap.admin"))
            event.getPlayer().sendMessage(plugin.msg("update.join", "version", newer, "url", where));
    }
}
