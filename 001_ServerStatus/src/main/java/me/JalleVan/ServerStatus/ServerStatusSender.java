/*
 * Builds an HTTP GET from the configured URL plus query parameters and sends it, logging failures
 * instead of throwing them. It runs only when useSecurityKey is exactly "true" or "false", and
 * "true" adds the sec parameter. The URL is split into scheme, host and path and rebuilt with URI
 * so the path is quoted.
 */
package me.JalleVan.ServerStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class ServerStatusSender {
	public static void openUrl(String url, String sec, String status, String name, String MOTD, String ip, int port, int plsnum, int maxnum, String players, String log) throws URISyntaxException {
		if("true".equals(ServerStatus.useSecurityKey) || "false".equals(ServerStatus.useSecurityKey)) {
			try {
				String[] parts = url.split("://");
				String[] parts2 = parts[1].split("/");
			
				// A URL without "://" or without a path leaves parts or parts3 too short, and the
				// resulting ArrayIndexOutOfBoundsException is logged as a wrong URL.
				String[] parts3 = url.split(parts[0] + "://" + parts2[0]);
				String queryString = null;
				if("false".equals(ServerStatus.useSecurityKey)) {
					// URLEncoder form-encodes the text values, so spaces become '+'; the numbers
					// are appended as they are.
					queryString = "?status=" + URLEncoder.encode(status, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8") +  "&motd=" + URLEncoder.encode(MOTD, "UTF-8") + "&ip=" + URLEncoder.encode(ip, "UTF-8") +  "&port=" + port + "&plsnum=" + plsnum + "&maxnum=" + maxnum + "&players=" + URLEncoder.encode(players, "UTF-8") +  "&log=" + URLEncoder.encode(log, "UTF-8");										
				} else if("true".equals(ServerStatus.useSecurityKey)) {
					queryString = "?sec=" + URLEncoder.encode(sec, "UTF-8") + "&status=" + URLEncoder.encode(status, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8") +  "&motd=" + URLEncoder.encode(MOTD, "UTF-8") + "&ip=" + URLEncoder.encode(ip, "UTF-8") +  "&port=" + port + "&plsnum=" + plsnum + "&maxnum=" + maxnum + "&players=" + URLEncoder.encode(players, "UTF-8") +  "&log=" + URLEncoder.encode(log, "UTF-8");
				}
	
				// The multi-argument constructor quotes characters that are illegal in the path;
				// the query is passed as null so it can be appended afterwards.
				URI nuri = new URI(parts[0], parts2[0], parts3[1], null, null);
			
				// A '?' in the path is quoted to %3F by URI, and this turns it back before the
				// query string is added.
				String request = nuri.toASCIIString().replace("%3F", "?") + queryString;
				URL nurl = new URL(request);
				URLConnection connection = nurl.openConnection();
				// Both timeouts limit how long each report can block the calling thread.
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.connect();
				if( connection instanceof HttpURLConnection ) {
					HttpURLConnection httpConnection = (HttpURLConnection)connection;
					// getResponseCode waits for the response; any code other than 200 is only
					// logged.
					int code = httpConnection.getResponseCode();
					if( code == HttpURLConnection.HTTP_OK ) {
					// the request was successful!
					} else {
						ServerStatus.logger.info("[ServerStatus] Problems with calling URL!");
					}
				} else {
					// Non-HTTP schemes are connected but their response is not checked.
					ServerStatus.logger.info("[ServerStatus] Not a HTTP Request!");
				}
			} catch (MalformedURLException | ArrayIndexOutOfBoundsException e) {
				ServerStatus.logger.info("[ServerStatus] Wrong URL '" + url + "' taken from configuration file config.yml!");
			} catch (IOException e) {
				// Other I/O failures, such as timeouts or refused connections, are logged with the
				// exception text.
				ServerStatus.logger.info("[ServerStatus] " + e);
			}
		} else {
			// Reached for null or any other value, which includes every call made before
			// config.yml has been loaded.
			ServerStatus.logger.info("[ServerStatus] Error in config.yml!");
		}
	}
}
