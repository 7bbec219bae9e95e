/*
 * Bukkit plugin entry point that reports the server's status to a configured URL through
 * ServerStatusSender. On enable it registers the join/quit listener and makes sure the data folder
 * and a default config.yml exist. Only when config.yml already existed does it load the settings
 * and server details into the static fields and send an "Online" report. Those static fields are
 * shared state, read later by the listener and the sender. On disable it sends an "Offline"
 * report, and the /serverstatus command re-reads the settings without sending anything.
 */
package me.JalleVan.ServerStatus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class ServerStatus extends JavaPlugin {
	/**
	 * The static fields below are written only in onEnable (when config.yml exists) and in reload,
	 * and are read directly by ServerStatusListener and ServerStatusSender.
	 */
	public static Logger logger = Logger.getLogger("Minecraft");
	/**
	 * Kept as a string because the sender acts only on the exact values "true" or "false"; while
	 * it is null, every report only logs a config error.
	 */
	public static String useSecurityKey = null;
	public static String securityKey = null;
	public static String callUrl = null;
	public static String serverName = "Unknown server";
	public static String serverIp = null;
	public static String serverMOTD = null;
	public static int serverPort = 25565;
	public static int maximumPlayers = 0;
	
	@Override
	public void onEnable() {
		logger.info("[ServerStatus] Plugin has been enabled!");
		PluginManager pm = getServer().getPluginManager();
		pm.registerEvents(new ServerStatusListener(), this);
		// Fallback address, used only when the server reports no bound IP; it stays "" if the
		// local host lookup fails.
		String ip = "";
		
		File config = new File(this.getDataFolder(), "config.yml");
		File dir = this.getDataFolder();
		// The folder must exist before FileWriter can create config.yml inside it.
		if(!dir.exists()) { // if folder doesn't exists
			boolean success = dir.mkdirs();
			if(!success) { // if directories were not created
				logger.info("[ServerStatus] Couldn't create folder ServerStatus!");
			}
		}
		// On a first run nothing is loaded, so the fields keep their defaults and useSecurityKey
		// stays null until /serverstatus reloads the file.
		if(!config.exists()) { // if file config.yml doesn't exists
			logger.info("[ServerStatus] File config.yml doesn't exist, creating a new one.");
			Writer output = null;
			// These keys are the ones read back by getString in this branch and in reload.
			String text = "useSecurityKey: true\nsecurityKey: '12345'\ncallUrl: 'http://www.example.com/path/to/file/getServerStatus.php'";
		    try{
		        output = new BufferedWriter(new FileWriter(config));
		        output.write(text);
		        output.close();
		    } catch(IOException ex) {
		        logger.info("[ServerStatus] Couldn't create file config.yml!");
		    }
			logger.info("[ServerStatus] Set the file config.yml and reload the plugin using /serverstatus command!");
		} else { // if file config.yml exists
			useSecurityKey = getConfig().getString("useSecurityKey");
			securityKey = getConfig().getString("securityKey");
			callUrl = getConfig().getString("callUrl");
			
			try {
				ip = InetAddress.getLocalHost().getHostAddress();
			} catch (Exception e) {} // No need to crash the plugin, because IP wasn't obtained
			
			serverName = getServer().getServerName();
			serverMOTD = getServer().getMotd();
			
			// An empty getIp() means the server is not bound to a specific address, so the host's
			// own address is reported instead.
			if(getServer().getIp().length() != 0) {
				serverIp = getServer().getIp();
			} else {
				serverIp = ip;
			}
			serverPort = getServer().getPort();
			maximumPlayers = getServer().getMaxPlayers();
			
			try {
				// The startup report has 0 players and the "nobody " placeholder that the listener
				// also sends when the list empties.
				ServerStatusSender.openUrl(callUrl, securityKey, "Online", serverName, serverMOTD, serverIp, serverPort, 0, maximumPlayers, "nobody ", "Starting up Minecraft server");
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onDisable() {
		logger.info("[ServerStatus] Plugin has been disabled!");
		try {
			// Sent with whatever the fields currently hold; if config was never loaded, the sender
			// only logs "Error in config.yml!".
			ServerStatusSender.openUrl(callUrl, securityKey, "Offline", serverName, serverMOTD, serverIp, serverPort, 0, maximumPlayers, "nobody ", "Stopping Minecraft server");
		} catch (URISyntaxException e) {
		    e.printStackTrace();
		}
	}
 
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		// p stays null for any non-player sender, such as the console.
		Player p = null;
		if(sender instanceof Player) {
			p = (Player) sender;
		}
		if (cmd.getName().equalsIgnoreCase("serverstatus")) {
			// Non-player senders reload without a permission check, whatever arguments they pass.
			if(p == null) { // executed from commandline console
				reload(sender);
			} else if(p.hasPermission("serverstatus.reload") || p.isOp()) { // if player has permission
				if(args.length == 0) {
					reload(sender);
				} else {
					sender.sendMessage(ChatColor.RED + "[ServerStatus] Correct usage: /serverstatus");
				}
			} else { // if player has no permission
				sender.sendMessage(ChatColor.RED + "[ServerStatus] You don't have permissions to access this command!");
			}
			// Returning true marks the command as handled; false lets Bukkit treat any other
			// command name as unhandled.
			return true;
		}
	return false; 
	}
	
	/**
	 * reloadConfig must run before getConfig so edits on disk are seen; the new values take effect
	 * on the next report, since no report is sent here.
	 */
	public void reload(CommandSender asker) {
		reloadConfig();
		useSecurityKey = getConfig().getString("useSecurityKey");
		securityKey = getConfig().getString("securityKey");
		callUrl = getConfig().getString("callUrl");

		serverName = getServer().getServerName();
		serverMOTD = getServer().getMotd();
		
		String ip = "";
		
		try {
			ip = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {} // No need to crash the plugin, because IP wasn't obtained
		
		if(getServer().getIp().length() != 0) {
			serverIp = getServer().getIp();
		} else {
			serverIp = ip;
		}
		
		serverPort = getServer().getPort();
		maximumPlayers = getServer().getMaxPlayers();
		
		asker.sendMessage("[ServerStatus] Configuration file has been reloaded!");
	}
}
