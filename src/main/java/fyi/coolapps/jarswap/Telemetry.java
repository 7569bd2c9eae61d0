/*
 * Counts how often other plugins are enabled and, while switched on, posts a JSON report with that
 * count, a stored random id, versions and the plugin count. setEnabled drives a main-thread timer
 * whose task builds the report. The POST runs on a worker thread and leaves its outcome in last
 * for the getters.
 */
package fyi.coolapps.jarswap;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.event.*;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.scheduler.BukkitTask;

/** A small report to the maker once a day: a random id, versions, and how many plugins were swapped in. */
final class Telemetry implements Listener {

    /**
     * DELIVERED for any 2xx status, REFUSED for any other status, NOT_MADE when no HTTP request
     * could be made from the address, NETWORK for other I/O failures.
     */
    enum Result { DELIVERED, REFUSED, NETWORK, NOT_MADE }

    /** The last report: when, how it went, the HTTP status (0: none) and what was sent. */
    static final class Last {
        final long at;
        final Result result;
        final int status;
        final String json;

        Last(long at, Result result, int status, String json) {
            this.at = at;
            this.result = result;
            this.status = status;
            this.json = json;
        }
    }

    private final Jarswap plugin;
    private final File idFile;
    private final AtomicInteger swaps = new AtomicInteger();
    /**
     * Written by the worker thread and read from others, hence volatile.
     */
    private volatile Last last;
    private BukkitTask timer;
    private long nextAt;

    Telemetry(Jarswap plugin, File folder) {
        this.plugin = plugin;
        idFile = new File(folder, "telemetry-id.txt");
    }

    /** A random id, kept in telemetry-id.txt. */
    synchronized String id() {
        // synchronized so that two callers cannot each write a different id; a failed write or
        // read puts "none (...)" in the id's place instead of throwing.
        try {
            if (!idFile.isFile()) Files.write(idFile.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            return new String(Files.readAllBytes(idFile.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "none (" + e.getMessage() + ")";
        }
    }

    /** Where reports go, null when the setting is blank. */
    String endpoint() {
        String url = System.getProperty("jarswap.telemetry", "https://coolapps.fyi/jarswap/telemetry").trim();
        return url.isEmpty() ? null : url;
    }

    /** On: the first report a minute from now, then every 24 hours. Off: none. */
    void setEnabled(boolean on) {
        stop();
        // stop() runs first, so a second call never leaves two timers; with no endpoint nothing is
        // scheduled and running() stays false.
        if (!on || endpoint() == null) return;
        nextAt = System.currentTimeMillis() + 60000L;
        // At 20 ticks a second, 1200 ticks is the minute and 1728000 ticks the 24 hours; nextAt
        // follows the same plan in milliseconds.
        timer = Bukkit.getScheduler().runTaskTimer(plugin, this::report, 1200L, 1728000L);
    }

    boolean running() { return timer != null; }

    long nextAt() { return timer == null ? 0 : nextAt; }

    Last last() { return last; }

    void stop() {
        if (timer != null) timer.cancel();
        timer = null;
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // The total only grows; nothing here resets it after a report.
        if (event.getPlugin() != plugin) swaps.incrementAndGet();
    }

    /** Makes the report on the main thread and posts it off it. */
    private void report() {
        nextAt = System.currentTimeMillis() + 86400000L;
        // Quotes and backslashes are cut from the server version and the language, so they cannot
        // end the JSON strings early.
        String json = "{\"id\":\"" + id() + "\",\"jarswap\":\"" + Jarswap.VERSION
            + "\",\"server\":\"" + Bukkit.getVersion().replaceAll("[\"\\\\]", "")
            + "\",\"java\":" + Jarswap.serverJava() + ",\"language\":\"" + plugin.language().replaceAll("[\"\\\\]", "")
            + "\",\"swapping\":" + (plugin.cannot() == null)
            + ",\"plugins\":" + Bukkit.getPluginManager().getPlugins().length + ",\"swaps\":" + swaps.get() + "}";
        String to = endpoint();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            long at = System.currentTimeMillis();
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(to).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                int status = c.getResponseCode();
                c.disconnect();
                last = new Last(at, status / 100 == 2 ? Result.DELIVERED : Result.REFUSED, status, json);
            } catch (MalformedURLException | ClassCastException e) {
                // MalformedURLException has to be caught before IOException, its superclass. A
                // ClassCastException means the address opened a connection that is not HTTP, such
                // as a file: one.
                last = new Last(at, Result.NOT_MADE, 0, json);
            } catch (IOException e) {
                last = new Last(at, Result.NETWORK, 0, json);
            }
        });
    }
}
