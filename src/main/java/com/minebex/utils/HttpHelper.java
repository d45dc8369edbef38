/*
 * Both public calls go through request, which opens the connection with a 10 s connect limit and a
 * 20 s read limit, posts the body when there is one, and reads the whole answer into memory as
 * UTF-8 text. A status other than 200, or any exception on the way, gives null, so a caller can't
 * tell a server error from a network failure.
 */
package com.minebex.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP requests in UTF-8; each returns the response text, or null on any failure.
 */
public class HttpHelper {
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	public static String http_get(String url) {
		return request(url, null);
	}

	/**
	 * The body is sent as given, as a form.
	 */
	public static String http_post(String url, String body) {
		return request(url, body);
	}

	private static String request(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// A null body means GET; an empty string still makes a POST.
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			// Any status but 200 gives null, including the other 2xx codes.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			return new String(bos.toByteArray(), "UTF-8");
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			// The disconnect in finally runs on every path, including the early null returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
