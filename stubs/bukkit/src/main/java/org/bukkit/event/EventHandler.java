package org.bukkit.event;

import java.lang.annotation.*;

/** Stand-in for Bukkit's EventHandler: marks a method that takes an event. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
}
