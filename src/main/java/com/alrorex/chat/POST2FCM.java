/*
 * Builds a push payload for one device token, posts it as JSON to Config.FCM_URL with a "key="
 * Authorization header, and returns the reply body. Any status other than 200 is turned into an
 * exception that carries the status and the body.
 */
package com.alrorex.chat;

import com.alrorex.helper.Config;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one push message through the push service's send address (Config.FCM_URL), authorised
 * with Config.API_KEY.
 */
public class POST2FCM {

	/**
	 * Posts {"to": token, "data": {"sender", "message", "title"}} and returns the service's reply.
	 */
	public static String post(String title, String message, String token) throws Exception {
		Content content = new Content();
		content.addRecipientId(token);
		content.createData(title, message);

		HttpURLConnection conn = (HttpURLConnection) new URL(Config.FCM_URL).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Authorization", "key=" + Config.API_KEY);
		OutputStream os = conn.getOutputStream();
		// Gson serialises the fields of content into the JSON body that the javadoc shows, and
		// writing to the stream sends it.
		os.write(new Gson().toJson(content).getBytes("UTF-8"));
		os.close();

		int code = conn.getResponseCode();
		// For a status of 400 or above, getInputStream throws, so the error stream is read
		// instead. It can be null when no body came back, hence the check below.
		InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
		StringBuilder reply = new StringBuilder();
		if (in != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops the line breaks, so a reply spread over several lines is joined
				// with nothing between the lines.
				reply.append(line);
			}
			reader.close();
		}
		conn.disconnect();
		// Only 200 counts as success. A 201 or 204 also throws, for example "HTTP 204: ".
		if (code != HttpURLConnection.HTTP_OK) {
			throw new Exception("HTTP " + code + ": " + reply);
		}
		return reply.toString();
	}
}
