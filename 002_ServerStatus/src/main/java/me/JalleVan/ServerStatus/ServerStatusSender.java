/*
 * Sends one status notice as a GET request and reads only the response code. The configured URL is
 * cut into scheme, host and path, and the path is re-encoded through URI. The URL-encoded query
 * string is then appended. Bad URLs and I/O failures are logged rather than thrown; only
 * URISyntaxException reaches the caller.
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
		// Any other value, including null before a config has been loaded, stops here without a
		// request.
		if (!"true".equals(ServerStatus.useSecurityKey) && !"false".equals(ServerStatus.useSecurityKey)) {
			ServerStatus.logger.info("[ServerStatus] Error in config.yml!");
			return;
		}
		
		try {
		    String queryString = null;
		    
		    String parts[] = url.split("://");
		    String parts2[] = parts[1].split("/");
		    String parts3[] = url.split(parts[0]+"://"+parts2[0]);
		    // With the key enabled, sec leads the query; text values are URL-encoded as UTF-8, and
		    // numbers are appended as they are.
		    if ("false".equals(ServerStatus.useSecurityKey)) queryString = "?status=" + URLEncoder.encode(status, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8") + "&motd=" + URLEncoder.encode(MOTD, "UTF-8") + "&ip=" + URLEncoder.encode(ip, "UTF-8") + "&port=" + port + "&plsnum=" + plsnum + "&maxnum=" + maxnum + "&players=" + URLEncoder.encode(players, "UTF-8") + "&log=" + URLEncoder.encode(log, "UTF-8");
		    else if ("true".equals(ServerStatus.useSecurityKey)) queryString = "?sec=" + URLEncoder.encode(sec, "UTF-8") + "&status=" + URLEncoder.encode(status, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8") + "&motd=" + URLEncoder.encode(MOTD, "UTF-8") + "&ip=" + URLEncoder.encode(ip, "UTF-8") + "&port=" + port + "&plsnum=" + plsnum + "&maxnum=" + maxnum + "&players=" + URLEncoder.encode(players, "UTF-8") + "&log=" + URLEncoder.encode(log, "UTF-8");
		    
		    // The five-argument URI constructor quotes characters that are illegal in a path, and
		    // toASCIIString encodes non-ASCII ones. A '?' in the path becomes %3F, which the next
		    // line turns back before the query is added.
		    URI nuri = new URI(parts[0], parts2[0], parts3[1], null, null);
		    String request = nuri.toASCIIString();
		    request = request.replace("%3F", "?") + queryString;
		    URL nurl = new URL(request);
		    
		    URLConnection connection = nurl.openConnection();
		    // Converts seconds to milliseconds, so 5 gives 5000, while 0 means wait without limit.
		    connection.setConnectTimeout(ServerStatus.connectionTimeout * 1000);
		    connection.setReadTimeout(ServerStatus.connectionTimeout * 1000);
		    connection.connect();
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = (HttpURLConnection)connection;
		        // getResponseCode completes the request; any code other than 200 is only logged.
		        int code = httpConnection.getResponseCode();
		        if (code != HttpURLConnection.HTTP_OK) {
		            ServerStatus.logger.info("[ServerStatus] Problems with calling URL!");
		        }	
		    } else {
				ServerStatus.logger.info("[ServerStatus] Not a HTTP Request!");
			}
		} catch (MalformedURLException | ArrayIndexOutOfBoundsException e) {
			ServerStatus.logger.info("[ServerStatus] Wrong URL '"+url+"' taken from configuration file config.yml!");
		} catch (IOException ex) {
			ServerStatus.logger.info("[ServerStatus] "+ex);
		}
	}
}
