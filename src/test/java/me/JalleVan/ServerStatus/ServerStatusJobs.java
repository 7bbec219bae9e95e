package me.JalleVan.ServerStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import com.sun.net.httpserver.HttpServer;

// The jobs of both versions of the plug-in, each run as the stand-in server loads the plug-in from target/classes,
// with a receiver for its calls on 127.0.0.1. Each module's ServerStatusTest names that version's config.yml.
abstract class ServerStatusJobs {
	/**
	 * Static and shared across tests, so the handler must be removed after each test or earlier
	 * handlers would keep receiving records.
	 */
	static final Logger minecraft = Logger.getLogger("Minecraft");
	final String extraConfig;
	/**
	 * Compared in order against the keys of the default config.yml, as loaded by snakeyaml.
	 */
	final String[] defaultKeys;
	@TempDir
	File folder;
	HttpServer receiver;
	/**
	 * Synchronized because the receiver adds from its own dispatcher thread while the test thread
	 * reads.
	 */
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Kept undecoded so tests can check how the plug-in percent-encodes values.
	 */
	final List<String> raw = Collections.synchronizedList(new ArrayList<String>());
	final List<String> log = new ArrayList<String>();
	final Handler handler = new Handler() {
		public void publish(LogRecord record) {
			// Only the message text is kept, unformatted, so tests match whole lines exactly.
			log.add(record.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};

	ServerStatusJobs(String extraConfig, String... defaultKeys) {
		this.extraConfig = extraConfig;
		this.defaultKeys = defaultKeys;
	}

	@BeforeEach
	void startReceiver() throws Exception {
		// Port 0 lets the system pick a free port, read back by url(); backlog 0 takes the
		// default.
		receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/getServerStatus.php", exchange -> {
			raw.add(exchange.getRequestURI().getRawQuery());
			calls.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
			// Length -1 sends no body, and closing the exchange ends the plug-in's read.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		receiver.start();
		minecraft.addHandler(handler);
		// The Online and Offline calls are expected to carry these values, such as name Test, port
		// 25570 and maximum 7.
		Files.writeString(new File(folder, "server.properties").toPath(), "server-name=Test\nmotd=Hello there\nserver-ip=127.0.0.1\nserver-port=25570\nmax-players=7\n");
	}

	@AfterEach
	void stopReceiver() {
		receiver.stop(0);
		minecraft.removeHandler(handler);
	}

	String url(String path) {
		return "http://127.0.0.1:" + receiver.getAddress().getPort() + path;
	}

	File config() {
		return new File(folder, "plugins/ServerStatus/config.yml");
	}

	void config(String useSecurityKey, String callUrl) throws Exception {
		config().getParentFile().mkdirs();
		// useSecurityKey is written unquoted, so "true" loads as a boolean while "yes please"
		// stays text; extraConfig follows the trailing newline.
		Files.writeString(config().toPath(), "useSecurityKey: " + useSecurityKey + "\nsecurityKey: 'k3y'\ncallUrl: '" + callUrl + "'\n" + extraConfig);
	}

	// Starts a server in the folder with the plug-in of this module, as the server loads a jar from plugins/.
	Server start() throws Exception {
		Server server = new Server(folder);
		// Reads the build output, so classes must be compiled first; each call makes a fresh
		// server that enables the plug-in again.
		server.loadPlugin(new File("target/classes"));
		return server;
	}

	Server start(String useSecurityKey, String callUrl) throws Exception {
		config(useSecurityKey, callUrl);
		return start();
	}

	// Types the lines on the server's console, and gives what it printed.
	String console(Server server, String lines) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The server and its players print to System.out, so it is captured here and restored in
		// finally even when console throws.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			server.console(new BufferedReader(new StringReader(lines)));
		} finally {
			System.setOut(out);
		}
		return printed.toString(StandardCharsets.UTF_8);
	}

	// The player count, maximum, list and log text of each call from the given one on.
	List<String> players(int from) {
		List<String> tails = new ArrayList<String>();
		// Cuts each decoded call at "plsnum=", dropping status, name, motd, ip and port;
		// "status=Online&...&plsnum=0&maxnum=7&..." gives "plsnum=0&maxnum=7&...". A call without
		// plsnum makes substring(-1) throw.
		for (String call : calls.subList(from, calls.size())) tails.add(call.substring(call.indexOf("plsnum=")));
		return tails;
	}

	@Test
	void firstStartWritesDefaultConfigAndSendsNothing() throws Exception {
		Server server = start();
		Map<String, Object> config = new Yaml().load(Files.readString(config().toPath()));
		// Copying keySet into an ArrayList lets equals compare order against List.of.
		assertEquals(List.of(defaultKeys), new ArrayList<String>(config.keySet()));
		console(server, "stop\n");
		assertEquals(List.of(), calls);
	}

	@Test
	void startSendsOnlineWithServerProperties() throws Exception {
		String online = "status=Online&name=Test&motd=Hello there&ip=127.0.0.1&port=25570&plsnum=0&maxnum=7&players=nobody &log=Starting up Minecraft server";
		start("true", url("/getServerStatus.php"));
		start("false", url("/getServerStatus.php"));
		assertEquals(List.of("sec=k3y&" + online, online), calls);
		// The new values hold &, +, =, ? and %, and drop ip and port; the next Server reads the
		// file in its constructor, so the third call shows them encoded, such as "Tom & Jerry" as
		// "Tom+%26+Jerry".
		Files.writeString(new File(folder, "server.properties").toPath(), "server-name=Tom & Jerry\nmotd=1+1=2? 100%\n");
		start("false", url("/getServerStatus.php"));
		assertTrue(raw.get(2).contains("&name=Tom+%26+Jerry&motd=1%2B1%3D2%3F+100%25&"));
	}

	@Test
	void silentPageIsGivenUpAndLogged() throws Exception {
		// Bound and listening but never accepting, so connections wait in the backlog with no
		// reply until the plug-in's read times out; the 20-second limit fails the test instead of
		// hanging.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> start("false", "http://127.0.0.1:" + silent.getLocalPort() + "/getServerStatus.php"));
		}
		assertTrue(log.contains("[ServerStatus] java.net.SocketTimeoutException: Read timed out"));
	}

	@Test
	void playersJoiningAndLeavingAreCountedAndListed() throws Exception {
		console(start("false", url("/getServerStatus.php")), "join Alice\njoin Bob\nquit Alice\nquit Bob\n");
		assertEquals(List.of("plsnum=1&maxnum=7&players=Alice-&log=Player Alice has joined the game",
				"plsnum=2&maxnum=7&players=Alice-Bob-&log=Player Bob has joined the game",
				"plsnum=1&maxnum=7&players=Bob-&log=Player Alice has left the game",
				"plsnum=0&maxnum=7&players=nobody &log=Player Bob has left the game"), players(1).subList(0, 4));
	}

	@Test
	void serverstatusCommandReloadsConfigForPermittedSenders() throws Exception {
		// No context serves /moved.php, so this call is answered with 404 and never recorded in
		// calls.
		Server server = start("false", url("/moved.php"));
		config("false", url("/getServerStatus.php"));
		String printed = console(server, "serverstatus\njoin Alice\nAlice: /serverstatus\njoin Bob serverstatus.reload\nBob: /serverstatus now\n");
		assertTrue(printed.contains("[ServerStatus] Configuration file has been reloaded!"));
		// The player lacks serverstatus.reload; the next player has it but passes an extra
		// argument, which gives the usage message.
		assertTrue(printed.contains("[to Alice] " + ChatColor.RED + "[ServerStatus] You don't have permissions to access this command!"));
		assertTrue(printed.contains("[to Bob] " + ChatColor.RED + "[ServerStatus] Correct usage: /serverstatus"));
		assertEquals(3, calls.size());
	}

	@Test
	void stopSendsOffline() throws Exception {
		console(start("false", url("/getServerStatus.php")), "stop\n");
		// Index 1 is the call after the Online one sent on start.
		assertEquals("status=Offline&name=Test&motd=Hello there&ip=127.0.0.1&port=25570&plsnum=0&maxnum=7&players=nobody &log=Stopping Minecraft server", calls.get(1));
	}

	@Test
	void senderErrorsAreLoggedAndNothingIsSent() throws Exception {
		// Four bad setups in turn: a flag that is not a boolean, a page the receiver does not
		// serve, a scheme Java has no handler for, and a URL with no path.
		start("yes please", url("/getServerStatus.php"));
		start("true", url("/moved.php"));
		start("true", "foo://127.0.0.1/getServerStatus.php");
		start("true", url(""));
		assertTrue(log.containsAll(List.of("[ServerStatus] Error in config.yml!", "[ServerStatus] Problems with calling URL!",
				"[ServerStatus] Wrong URL 'foo://127.0.0.1/getServerStatus.php' taken from configuration file config.yml!",
				"[ServerStatus] Wrong URL '" + url("") + "' taken from configuration file config.yml!")));
		assertEquals(List.of(), calls);
	}
}
