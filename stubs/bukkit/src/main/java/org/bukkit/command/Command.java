// Stand-in for Bukkit's Command (not Bukkit's code): the command that a sender typed.
package org.bukkit.command;

public class Command {
	private final String name;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
