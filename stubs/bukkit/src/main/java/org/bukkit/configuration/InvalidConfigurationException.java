package org.bukkit.configuration;

/** Stand-in for Bukkit's InvalidConfigurationException: the YAML could not be read. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String msg) { super(msg); }
}
