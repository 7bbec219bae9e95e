package me.JalleVan.ServerStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public class ServerStatusSender {
	public static void openUrl(String url, String sec, String status, String name, String MOTD, String ip, int port, int plsnum, int maxnum, String players, String log) throws URISyntaxException {
		if("true".equals(ServerStatus.useSecurityKey) || "false".equals(ServerStatus.useSecurityKey)) {
			try {
				String[] parts = url.split("://");
				String[] parts2 = parts[1].split("/");
			
				String[] parts3 = url.split(parts[0] + "://" + parts2[0]);
				String queryString = null;
				if("false".equals(ServerStatus.useSecurityKey)) {
					queryString = "?status=" + status + "&name=" + name +  "&motd=" + MOTD + "&ip=" + ip +  "&port=" + port + "&plsnum=" + plsnum + "&maxnum=" + maxnum + "&players=" + players +  "&log=" + log;										
				} else if("true".equals(ServerStatus.useSecurityKey)) {
					queryString = "?sec=" + sec + "&status=" + status + "&name=" + name +  "&motd=" + MOTD + "&ip=" + ip +  "&port=" + port + "&plsnum=" + plsnum + "&maxnum=" + maxnum + "&players=" + players +  "&log=" + log;
				}
	
				URI nuri = new URI(parts[0], parts2[0], parts3[1] + queryString, null, null);
			
				String request = nuri.toASCIIString().replace("%3F", "?");
				URL nurl = new URL(request);
				URLConnection connection = nurl.openConnection();
				connection.connect();
				if( connection instanceof HttpURLConnection ) {
					HttpURLConnection httpConnection = (HttpURLConnection)connection;
					int code = httpConnection.getResponseCode();
					if( code == HttpURLConnection.HTTP_OK ) {
					// the request was successful!
					} else {
						ServerStatus.logger.info("[ServerStatus] Problems with calling URL!");
					}
				} else {
					ServerStatus.logger.info("[ServerStatus] Not a HTTP Request!");
				}
			} catch (MalformedURLException e) {
				ServerStatus.logger.info("[ServerStatus] Wrong URL '" + url + "' taken from configuration file config.yml!");
			} catch (IOException e) {
				ServerStatus.logger.info("[ServerStatus] " + e);
			}
		} else {
			ServerStatus.logger.info("[ServerStatus] Error in config.yml!");
		}
	}
}
