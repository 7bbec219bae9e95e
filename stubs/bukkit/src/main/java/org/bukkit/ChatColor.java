// Stand-in for Bukkit's ChatColor (not Bukkit's code): the one colour the plug-ins use, as its chat code.
package org.bukkit;

public enum ChatColor {
	/**
	 * Only RED; Bukkit's ChatColor has every colour.
	 */
	RED;

	@Override
	public String toString() {
		return "\u00a7c";
	}
}
