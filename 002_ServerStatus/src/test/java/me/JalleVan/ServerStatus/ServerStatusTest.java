/*
 * Runs the shared jobs against a config.yml that also carries connection-timeout and ignore-list,
 * and adds two checks: that players on the ignore list or holding serverstatus.ignore are kept out
 * of the reported count and list, and that a config.yml holding only useSecurityKey and callUrl is
 * still read after the serverstatus command reloads it.
 */
package me.JalleVan.ServerStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

// The jobs of the second version, whose config.yml adds connection-timeout and ignore-list.
class ServerStatusTest extends ServerStatusJobs {
	ServerStatusTest() {
		// The extra YAML is appended after the keys that config(useSecurityKey, callUrl) writes,
		// and the key names give the order expected in a freshly written default file.
		super("connection-timeout: 2\nignore-list: 'Eve,Mallory'\n", "useSecurityKey", "securityKey", "callUrl", "connection-timeout", "ignore-list");
	}

	@Test
	void ignoredPlayersAreLeftOut() throws Exception {
		// players(1) skips the call sent on start; each of the four events still makes a call, but
		// the list holds only the one player who is neither listed nor given the permission.
		console(start("false", url("/getServerStatus.php")), "join Alice\njoin Eve\njoin Carol serverstatus.ignore\nquit Eve\n");
		assertEquals(List.of("plsnum=1&maxnum=7&players=Alice-&log=Player Alice has joined the game",
				"plsnum=1&maxnum=7&players=Alice-&log=Player Eve has joined the game",
				"plsnum=1&maxnum=7&players=Alice-&log=Player Carol has joined the game",
				"plsnum=1&maxnum=7&players=Alice-&log=Player Eve has left the game"), players(1).subList(0, 4));
	}

	@Test
	void configOfTheFirstVersionIsRead() throws Exception {
		config().getParentFile().mkdirs();
		// Written by hand, not through config(...), so no securityKey and none of the extra keys
		// are present.
		Files.writeString(config().toPath(), "useSecurityKey: false\ncallUrl: '" + url("/getServerStatus.php") + "'\n");
		assertTrue(console(start(), "serverstatus\njoin Alice\n").contains("[ServerStatus] Configuration file has been reloaded!"));
		assertEquals("plsnum=1&maxnum=7&players=Alice-&log=Player Alice has joined the game", players(1).get(0));
	}
}
