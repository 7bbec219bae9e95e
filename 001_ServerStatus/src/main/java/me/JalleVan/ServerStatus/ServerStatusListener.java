/*
 * Keeps a list of player names as they join and leave, and after each change sends an "Online"
 * report through ServerStatusSender. The report carries the list size and names, plus the server
 * details in ServerStatus's static fields.
 */
package me.JalleVan.ServerStatus;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ServerStatusListener implements Listener {
	/**
	 * Starts empty for each listener instance and holds one entry per join event, in join order.
	 */
	public ArrayList<String> ServerStatusPlayers = new ArrayList<String>();

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent evt) throws URISyntaxException {
		String player = evt.getPlayer().getName();
		// Added before size() is read, so the reported count includes the joining player.
		ServerStatusPlayers.add(player);

		ServerStatusSender.openUrl(ServerStatus.callUrl, ServerStatus.securityKey, "Online", ServerStatus.serverName, ServerStatus.serverMOTD, ServerStatus.serverIp, ServerStatus.serverPort, ServerStatusPlayers.size(), ServerStatus.maximumPlayers, arrayToString(ServerStatusPlayers), "Player " + player + " has joined the game");
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent evt) throws URISyntaxException {
		String player = evt.getPlayer().getName();
		// remove(Object) drops the first matching name; an unknown name leaves the list unchanged.
		ServerStatusPlayers.remove(player);
		int numpls = ServerStatusPlayers.size();
		String players = null;
		// An empty list is sent as "nobody ", the same placeholder used at startup and shutdown.
		if(numpls == 0) {
			players = "nobody ";
		} else {
			players = arrayToString(ServerStatusPlayers);
		}
		ServerStatusSender.openUrl(ServerStatus.callUrl, ServerStatus.securityKey, "Online", ServerStatus.serverName, ServerStatus.serverMOTD, ServerStatus.serverIp, ServerStatus.serverPort, numpls, ServerStatus.maximumPlayers, players, "Player " + player + " has left the game");
	}

	/**
	 * Appends "-" after every name, e.g. ["x", "y"] gives "x-y-"; an empty list gives "".
	 */
	public String arrayToString(ArrayList<String> arr) {
		String str = "";
		for(String s: arr) {
			str += s + "-";
		}
		return str;
	}
}
