// Stand-in for the Bukkit server (not Bukkit's code). Started with java -jar in a server folder, it reads
// server.properties, loads each plug-in jar in plugins/ by its plugin.yml and calls onEnable, then reads console lines
// until "stop" or the end of input and calls each plug-in's onDisable. Console lines:
//   join NAME [op] [PERMISSION ...]   a player joins
//   quit NAME                         a player leaves
//   NAME: /COMMAND [ARGS]             a player who is online types a command
//   COMMAND [ARGS]                    the console types a command, such as serverstatus
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final File folder;
	private final Properties properties = new Properties();
	private final PluginManager pluginManager = new PluginManager();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final Map<String, Player> players = new HashMap<String, Player>();

	public Server(File folder) throws IOException {
		this.folder = folder;
		File file = new File(folder, "server.properties");
		if (file.exists()) {
			try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				properties.load(in);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		Server server = new Server(new File("."));
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			try {
				server.loadPlugin(jar);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		server.console(new BufferedReader(new InputStreamReader(System.in)));
	}

	// Loads a plug-in from its jar (or folder of classes) in a class loader of its own, and enables it.
	public void loadPlugin(File location) throws Exception {
		ClassLoader loader = new URLClassLoader(new URL[] { location.toURI().toURL() }, Server.class.getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins/" + description.get("name")));
		plugins.add(plugin);
		plugin.onEnable();
	}

	public void console(BufferedReader in) throws IOException {
		CommandSender console = System.out::println;
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			String[] words = line.trim().split(" +");
			try {
				if (words.length > 1 && words[0].equals("join")) {
					Player player = new OnlinePlayer(words[1], Arrays.asList(words).subList(2, words.length));
					players.put(player.getName(), player);
					pluginManager.callEvent(new PlayerJoinEvent(player));
				} else if (words.length > 1 && words[0].equals("quit")) {
					if (online(words[1]) != null) pluginManager.callEvent(new PlayerQuitEvent(players.remove(words[1])));
				} else if (words.length > 1 && words[0].endsWith(":") && words[1].startsWith("/")) {
					Player player = online(words[0].substring(0, words[0].length() - 1));
					if (player != null) command(player, Arrays.copyOfRange(words, 1, words.length));
				} else if (!words[0].isEmpty()) {
					command(console, words);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (JavaPlugin plugin : plugins) {
			try {
				plugin.onDisable();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private Player online(String name) {
		Player player = players.get(name);
		if (player == null) System.out.println(name + " is not online");
		return player;
	}

	// The command goes to each plug-in until one takes it.
	private void command(CommandSender sender, String[] words) {
		String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		// Bukkit sends a command only to the plug-in whose plugin.yml declares it; here every
		// plug-in is asked, in load order.
		for (JavaPlugin plugin : plugins) {
			if (plugin.onCommand(sender, new Command(label), label, args)) return;
		}
		sender.sendMessage("Unknown command: " + label);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public String getServerName() {
		return properties.getProperty("server-name", "Unknown Server");
	}

	public String getMotd() {
		return properties.getProperty("motd", "A Minecraft Server");
	}

	public String getIp() {
		return properties.getProperty("server-ip", "");
	}

	public int getPort() {
		return Integer.parseInt(properties.getProperty("server-port", "25565"));
	}

	public int getMaxPlayers() {
		return Integer.parseInt(properties.getProperty("max-players", "20"));
	}

	private static class OnlinePlayer implements Player {
		private final String name;
		private final List<String> permissions;

		OnlinePlayer(String name, List<String> permissions) {
			this.name = name;
			this.permissions = permissions;
		}

		public String getName() {
			return name;
		}

		/**
		 * True only for words given at join, unlike Bukkit, where ops and plugin.yml defaults also
		 * grant permissions.
		 */
		public boolean hasPermission(String permission) {
			return permissions.contains(permission);
		}

		public boolean isOp() {
			return permissions.contains("op");
		}

		public void sendMessage(String message) {
			System.out.println("[to " + name + "] " + message);
		}
	}
}
