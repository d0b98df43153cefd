package com.belrato.jsonrpc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * JSON-RPC 2.0 over an HTTP POST. Keeps the PHP session id (PHPSESSID cookie) between calls and sends
 * the device id and login hash of the manager as X-Device-Id / X-Login-Hash headers.
 */
public class JSONRPCHttpClient extends JSONRPCClient {

	/** Bare value of the PHPSESSID cookie, once the server has set it */
	public static String session_id = null;

	private static int lastId = 0;

	private String uri;

	public JSONRPCHttpClient(String _uri) {
		uri = _uri;
	}

	private static synchronized int nextId() {
		return ++lastId;
	}

	@Override
	protected Object doRequest(String _method, JSONArray _params) throws JSONRPCException {
		int id = nextId();
		String request = null;
		try {
			request = new JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", _method).put("params", _params).toString();
		} catch (JSONException e) {
			throw new JSONRPCException("Invalid request parameters: " + e.getMessage(), -10, e);
		}
		if (request == null) {
			// JSONObject.toString() gives null when a value cannot be encoded (e.g. NaN)
			throw new JSONRPCException("Invalid request parameters for " + _method, -10);
		}

		String body;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("Accept", "application/json");
			if (session_id != null) {
				conn.setRequestProperty("Cookie", "PHPSESSID=" + session_id);
			}
			if (manager != null) {
				String deviceId = manager.getDeviceID();
				if (deviceId != null) conn.setRequestProperty("X-Device-Id", deviceId);
				if (Boolean.TRUE.equals(manager.hasLoginHash())) {
					String hash = manager.getLoginHash();
					if (hash != null) conn.setRequestProperty("X-Login-Hash", hash);
				}
			}
			OutputStream out = conn.getOutputStream();
			out.write(request.getBytes("UTF-8"));
			out.close();

			int status = conn.getResponseCode();
			readSessionId(conn);
			if (status != HttpURLConnection.HTTP_OK) {
				throw new JSONRPCException("Server error: HTTP " + status + " " + conn.getResponseMessage(), 10);
			}
			body = read(conn.getInputStream());
		} catch (IOException | RuntimeException e) {
			throw new JSONRPCException("Unable to reach the server: " + e, 2, e);
		} finally {
			if (conn != null) conn.disconnect();
		}

		JSONObject response;
		try {
			response = new JSONObject(body);
		} catch (JSONException e) {
			throw new JSONRPCException("Invalid server response for " + _method, 15, e);
		}
		if (response.has("error") && !response.isNull("error")) {
			JSONObject error = response.optJSONObject("error");
			if (error == null) {
				throw new JSONRPCException(response.optString("error"), 0);
			}
			String message = error.optString("message", "");
			throw new JSONRPCException(message.length() > 0 ? message : "Server error", error.optInt("code", 0));
		}
		if (!response.has("result")) {
			throw new JSONRPCException("Invalid server response for " + _method + ": no result", 15);
		}
		return response.opt("result");
	}

	/** Keeps the bare value of a "Set-Cookie: PHPSESSID=value; ..." header */
	private static void readSessionId(HttpURLConnection _conn) {
		for (int i = 0; ; i++) {
			String key = _conn.getHeaderFieldKey(i);
			String value = _conn.getHeaderField(i);
			if (key == null && value == null) break;
			if (key == null || !key.equalsIgnoreCase("Set-Cookie") || value == null) continue;
			String cookie = value.trim();
			if (cookie.startsWith("PHPSESSID=")) {
				int end = cookie.indexOf(';');
				session_id = (end < 0 ? cookie.substring(10) : cookie.substring(10, end)).trim();
			}
		}
	}

	private static String read(InputStream _in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		try {
			while ((n = _in.read(chunk)) != -1) buffer.write(chunk, 0, n);
		} finally {
			_in.close();
		}
		return buffer.toString("UTF-8");
	}
}
