/*
 * Reports this server's state to a configured web address. On enable it reads config.yml and
 * details of the running server into the public static fields, which the join/quit listener and
 * the sender read directly, and then sends an "Online" notice with zero players. When config.yml
 * is absent, it writes a template file instead, sends nothing and asks the admin to edit the file
 * and run /serverstatus. Disabling sends an "Offline" notice with the same fields. The command
 * rereads those fields through reload.
 */
package me.JalleVan.ServerStatus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class ServerStatus extends JavaPlugin {
	public static Logger logger = Logger.getLogger("Minecraft");
	/**
	 * Kept as text because the sender only proceeds when it is exactly "true" or "false".
	 */
	public static String useSecurityKey = null;
	public static String securityKey = null;
	public static String callUrl = null;
	public static String serverName = "Unknown server";
	public static String serverIp = null;
	public static String serverMOTD = null;
	public static int serverPort = 25565;
	public static int maximumPlayers = 0;
	/**
	 * Seconds; the sender multiplies it by 1000 for the connection's millisecond timeouts, so 0
	 * leaves them unlimited.
	 */
	public static int connectionTimeout = 0;
	/**
	 * Names taken from ignore-list; the listener does not count joins by these players.
	 */
	public static ArrayList<String> ignorePlayers = new ArrayList<String>();

	@Override
	public void onEnable() {
		logger.info("[ServerStatus] Plugin has been enabled!");
		
		PluginManager pm = getServer().getPluginManager();
		
		pm.registerEvents(new ServerStatusListener(), this);
		
		File config = new File(getDataFolder(), "config.yml");
		
		File dir = getDataFolder();
		// The data folder has to exist before the template config can be written into it; a
		// failure here is only logged.
		if(!dir.exists()){
			boolean success = dir.mkdirs();
			if (!success) logger.info("[ServerStatus] Couldn't create folder ServerStatus!");
		}
		
		if (config.exists()) {
			useSecurityKey = getConfig().getString("useSecurityKey");
			securityKey = getConfig().getString("securityKey");
			callUrl = getConfig().getString("callUrl");
			// A missing key falls back to "0", while a non-numeric value makes parseInt throw
			// NumberFormatException.
			connectionTimeout = Integer.parseInt(getConfig().getString("connection-timeout", "0"));
			// A comma split, so 'a,b' gives a and b, and an empty setting yields one empty-string
			// entry; entries are appended to the static list without clearing it first.
			String[] ignoreList = getConfig().getString("ignore-list", "").split(",");
			for (int i = 0; i < ignoreList.length; i++) {
				ignorePlayers.add(ignoreList[i]);
			}
			
			String ip = "";
			// Fallback address for a server with no bind IP; a failed lookup is swallowed and
			// leaves the empty string.
			try {
				ip = InetAddress.getLocalHost().getHostAddress();
			} catch (Exception ex) {
			}
			
			serverName = getServer().getServerName();
			serverMOTD = getServer().getMotd();
			if (getServer().getIp().length() != 0) serverIp = getServer().getIp();
			else serverIp = ip;
			serverPort = getServer().getPort();
			maximumPlayers = getServer().getMaxPlayers();
			
			try {
				// Zero players and "nobody " match what the quit handler sends when no one is
				// counted.
				ServerStatusSender.openUrl(callUrl, securityKey, "Online", serverName, serverMOTD, serverIp, serverPort, 0, maximumPlayers, "nobody ", "Starting up Minecraft server");
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} 
		} else {
			logger.info("[ServerStatus] File config.yml doesn't exist, creating a new one.");
			Writer output = null;
			// Written verbatim as YAML, with the same keys that the loading branch above reads.
			String text = "useSecurityKey: true\nsecurityKey: '12345'\ncallUrl: 'http://www.example.com/path/to/file/getServerStatus.php'\nconnection-timeout: 0\nignore-list: 'player1,player2,player3'";
			try {
				output = new BufferedWriter(new FileWriter(config));
			    	output.write(text);
			    	output.close();
			} catch (IOException ex) {
				logger.info("[ServerStatus] Couldn't create file config.yml!");
			}
			// No notice is sent on this path, so the static fields keep their initial values until
			// a reload.
			logger.info("[ServerStatus] Set the file config.yml and reload the plugin using /serverstatus command!");
		}		
	}
	
	@Override
	public void onDisable() {
		logger.info("[ServerStatus] Plugin has been disabled!");
		
		try {
			ServerStatusSender.openUrl(callUrl, securityKey, "Offline", serverName, serverMOTD, serverIp, serverPort, 0, maximumPlayers, "nobody ", "Stopping Minecraft server");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		Player player = null;
		if (sender instanceof Player) {
			player = (Player) sender;
		}
		
		// Console senders reload with any arguments, while players need the permission or operator
		// status and must pass no arguments.
		if(cmd.getName().equalsIgnoreCase("serverstatus")) {
			if (player == null){
				reload(sender);
			}else if(player.hasPermission("serverstatus.reload") || player.isOp()) {
				if (args.length == 0) {
					reload(sender);
				} else {
					sender.sendMessage(ChatColor.RED + "[ServerStatus] Correct usage: /serverstatus");
				}
			} else {
				sender.sendMessage(ChatColor.RED + "[ServerStatus] You don't have permissions to access this command!");
			}
			// Returning true tells Bukkit the command was handled, so no usage text is shown;
			// other command names return false.
			return true;
		}
		
		return false;
	}
	
	public void reload(CommandSender asker) {
		reloadConfig();
		useSecurityKey = getConfig().getString("useSecurityKey");
		securityKey = getConfig().getString("securityKey");
		callUrl = getConfig().getString("callUrl");
		connectionTimeout = Integer.parseInt(getConfig().getString("connection-timeout", "0"));
		String[] ignoreList = getConfig().getString("ignore-list", "").split(",");
		// Cleared first so that a reload replaces the ignore list instead of adding to it.
		ignorePlayers.clear();
		for (int i = 0; i < ignoreList.length; i++) {
			ignorePlayers.add(ignoreList[i]);
		}
		
		serverName = getServer().getServerName();
		serverMOTD = getServer().getMotd();
		String ip = "";
		try {
			ip = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception ex) {
			
		}
		// Same address choice as in onEnable: the server's bind IP if one is set, otherwise the
		// local host lookup.
		if (getServer().getIp().length() != 0) serverIp = getServer().getIp();
		else serverIp = ip;
		serverPort = getServer().getPort();
		maximumPlayers = getServer().getMaxPlayers();
		
		asker.sendMessage("[ServerStatus] Configuration file has been reloaded!");
	}
}
