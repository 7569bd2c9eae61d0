package org.bukkit.command;

import java.util.*;

/** Stand-in for Bukkit's SimpleCommandMap: commands by name and by plugin:name. */
public class SimpleCommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();

    public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        knownCommands.put(fallbackPrefix + ":" + name, command);
        return knownCommands.putIfAbsent(name, command) == null;
    }

    /** Runs a command line; false when no command has its first word. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        Command command = knownCommands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) return false;
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }
}
