// Stand-in for Bukkit's Player (not Bukkit's code): a player who is online.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
	String getName();

	boolean hasPermission(String name);

	boolean isOp();
}
