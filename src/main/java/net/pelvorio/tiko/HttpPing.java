/*
 * Reports whether an HTTP request to a fixed server address gets a readable response. It returns
 * true when the response stream opens, and false on any IOException while connecting or opening
 * it.
 */
package net.pelvorio.tiko;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPing {
	
	void HttpPing() {
	}
	
	Boolean CheckServer() {
		HttpURLConnection connection = null;
		
		try {
			URL url = new URL("http://" + "203.0.113.75" + "/");
			connection = (HttpURLConnection) url.openConnection();
			InputStream in = new BufferedInputStream(connection.getInputStream());
			readStream(in);
		} catch (IOException e) {
			// ServerIP is not reachable
			return false;
		} finally {
			connection.disconnect();
		}
		return true;
	}	
	
	private void readStream(InputStream in) {
	}
}
