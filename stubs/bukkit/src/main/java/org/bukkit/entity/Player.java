package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/** Stand-in for Bukkit's Player: here only someone who can be told things. */
public interface Player extends CommandSender {
}
