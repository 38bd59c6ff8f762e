/*
 * Form-encodes the given pairs, sends them as the request body with the caller's method, and
 * parses the whole reply into one JSONObject.
 */
package com.alrorex.helper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Sends name-value pairs to a URL, form-encoded, and reads the reply as a JSON object. Failures
 * reach the caller as exceptions.
 */
public class JSONParser {

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) throws Exception {
		StringBuilder query = new StringBuilder();
		// Pairs are joined with '&' in list order, and a null value is sent as empty. For example,
		// ("a","x y") and ("b",null) give "a=x+y&b=".
		for (NameValuePair pair : params) {
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream os = conn.getOutputStream();
		os.write(query.toString().getBytes("UTF-8"));
		os.close();
		try {
			// getInputStream throws for an error status, so such replies reach the caller as an
			// IOException; the finally block still disconnects.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder json = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				json.append(line).append('\n');
			}
			reader.close();
			// A body that is not one JSON object, such as an empty reply, makes this throw a
			// JSONException.
			return new JSONObject(json.toString());
		} finally {
			conn.disconnect();
		}
	}
}
