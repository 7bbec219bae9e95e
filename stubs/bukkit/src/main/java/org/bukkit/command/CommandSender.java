// Stand-in for Bukkit's CommandSender (not Bukkit's code): the console or a player who types a command.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);
}
