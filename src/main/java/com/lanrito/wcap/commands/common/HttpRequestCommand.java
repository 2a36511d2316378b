package com.lanrito.wcap.commands.common;

import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * Makes an HTTP request from the params: "url", "method" (post or get), "type" (the
 * Content-Type is application/type) and "params" (the body). The cookies, if any, are sent
 * back in a Cookie header. The result holds "Content", the body of the response, and "Cookie",
 * the values of its Set-Cookie headers.
 */
public class HttpRequestCommand implements Command {
	
	private JSONObject parameters;
	private ArrayList<Object> cookies;
	
	public HttpRequestCommand(JSONObject params, ArrayList<Object> cookies) {
		this.parameters = params;
		this.cookies = cookies;
	}

	@Override
	public Map<String, Object> execute() throws WCAPException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(parameters.getString("url")).openConnection();
			conn.setRequestMethod(parameters.getString("method").toUpperCase());
			conn.setRequestProperty("Content-Type", "application/" + parameters.getString("type"));
			if (cookies != null && !cookies.isEmpty()) {
				StringBuilder cookie = new StringBuilder();
				for (Object c : cookies) {
					// Only the part of each stored cookie before its first ';' is sent, which
					// drops attributes such as Path or Expires. Entries are joined with "; ".
					cookie.append(cookie.length() > 0 ? "; " : "").append(String.valueOf(c).split(";")[0]);
				}
				conn.setRequestProperty("Cookie", cookie.toString());
			}
			// getString, since json-lib turns JSON-looking strings into objects
			if (conn.getRequestMethod().equals("POST") && parameters.has("params")) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(parameters.getString("params").getBytes("UTF-8"));
				out.close();
			}
			// A status of 400 or more reads the error stream instead. That stream may be null, in
			// which case "Content" becomes an empty string.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				try {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) != -1) {
						body.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
			}
			ArrayList<Object> newCookies = new ArrayList<Object>();
			// With no Set-Cookie header, "Cookie" holds an empty list, never null.
			List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
			if (setCookies != null) {
				newCookies.addAll(setCookies);
			}
			Map<String, Object> result = new HashMap<String, Object>();
			// The body is always decoded as UTF-8, whatever charset the response declares.
			result.put("Content", body.toString("UTF-8"));
			result.put("Cookie", newCookies);
			return result;
		} catch (IOException e) {
			// Any I/O failure, including failure to connect, surfaces as UnknownErrorException
			// carrying only the message.
			throw new UnknownErrorException(e.getMessage());
		}
	}
}
