package com.bravivex.lib;

import android.util.Log;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a JSON array over HTTP. Cloud addresses on a ".example" host are sent to the server
 * named by the setting ("client", "cloud_url") when one is set (see route).
 */
public class JSONfunctions {

	private static final String TAG = "jsonfunctions";

	/**
	 * GETs the URL and parses the body as a JSONArray. Returns null on any failure: no
	 * connection, a status other than 2xx, or a body that is not a JSON array.
	 */
	public static JSONArray getJSONfromURL(String url) {
		HttpURLConnection connection = null;
		try {
			String durl = route(url);
			connection = (HttpURLConnection) new URL(durl).openConnection();
			connection.setRequestMethod("GET");
			// 15 s to connect and 30 s per read; a timeout ends in the catch and returns null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);

			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				Log.d(TAG, "HTTP " + code + " " + durl);
				return null;
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the response declares.
			return new JSONArray(body.toString("UTF-8"));
		} catch (Exception e) {
			Log.d(TAG, "getJSONfromURL " + url + ": " + e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * When the setting ("client", "cloud_url") is non-empty, a URL whose host ends in ".example"
	 * gets its scheme and host replaced by that value, e.g.
	 * "https://www.signage.example/apps/x.php?a=1" with "http://127.0.0.1" becomes
	 * "http://127.0.0.1/apps/x.php?a=1". Any other URL is returned as it is.
	 */
	public static String route(String url) {
		// Without the application context the setting cannot be read, so the URL stays as it is.
		if (url == null || BravivexApplication.mContext == null) return url;
		// end is the first '/' after the scheme. A URL with no path after its host gives -1 and is
		// returned unchanged.
		int end = url.indexOf('/', url.indexOf("://") + 3);
		// The host is compared with any port still attached, so "host.example:8080" does not
		// match.
		if (end < 0 || !url.substring(0, end).endsWith(".example")) return url;
		String cloud_url = BravivexApplication.getHelper(BravivexApplication.mContext).get_meta_data("client", "cloud_url");
		// cloud_url is joined directly to the path, so a trailing '/' in it yields "//".
		return cloud_url.length() == 0 ? url : cloud_url + url.substring(end);
	}
}
