// Stand-in for Bukkit's Listener (not Bukkit's code): a class whose @EventHandler methods take events.
package org.bukkit.event;

public interface Listener {
}
