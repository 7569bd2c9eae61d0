package org.bukkit.plugin;

/** Stand-in for Bukkit's InvalidPluginException: a jar that cannot be loaded as a plugin. */
public class InvalidPluginException extends Exception {
    public InvalidPluginException(String message) { super(message); }

    public InvalidPluginException(Throwable cause) { super(cause); }
}
