package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Stand-in for Bukkit's PlayerJoinEvent. */
public class PlayerJoinEvent extends Event {
    private final Player player;

    /**
     * Drops joinMessage, which Bukkit keeps.
     */
    public PlayerJoinEvent(Player playerJoined, String joinMessage) { player = playerJoined; }

    public Player getPlayer() { return player; }
}
