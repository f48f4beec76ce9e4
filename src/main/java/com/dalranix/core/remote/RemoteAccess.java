/*
 * Builds each request path from URL-encoded arguments and hands it to call(). call() makes one
 * HTTP exchange against Config.SERVER_URL and turns the outcome into a NetResult: the parsed
 * object on HTTP 200, the status code otherwise, and the client's own codes for I/O and JSON
 * failures. The public methods differ only in path, optional form body and the parser that maps
 * the JSON object to a result type.
 */
package com.dalranix.core.remote;

import com.dalranix.core.config.Config;
import com.dalranix.core.dto.AppConfig;
import com.dalranix.core.dto.UserToKnow;
import com.dalranix.core.dto.VersionUpdate;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls to the app server at Config.SERVER_URL. Every answer is a JSON object:
 * GET  /version?appkey=           the latest version (VersionUpdate)
 * GET  /usertoknow?appkey=&id=&showCount=   the current announcement (UserToKnow), 404 if none
 * GET  /appconfig?appkey=         the app's settings (AppConfig)
 * POST /error  appkey, subject, content (form-encoded)   keeps a crash report
 * Blocking: call off the main thread.
 */
public class RemoteAccess {

	/**
	 * Maps the answer's JSON object to a result type; constructors such as VersionUpdate::new fit
	 * it, and a JSONException it throws becomes CODE_BAD_ANSWER.
	 */
	private interface Parser<T> {
		T parse(JSONObject json) throws JSONException;
	}

	public static NetResult<VersionUpdate> getLastVersionInfo(String appkey) {
		return call("/version?appkey=" + enc(appkey), null, VersionUpdate::new);
	}

	public static NetResult<UserToKnow> findUserToKnow(String appkey, int id, int showCount) {
		return call("/usertoknow?appkey=" + enc(appkey) + "&id=" + id + "&showCount=" + showCount, null, UserToKnow::new);
	}

	public static NetResult<AppConfig> getAppConfig(String appkey) {
		return call("/appconfig?appkey=" + enc(appkey), null, AppConfig::new);
	}

	public static void sendError(String appkey, String subject, String content) {
		String form = "appkey=" + enc(appkey) + "&subject=" + enc(subject) + "&content=" + enc(content);
		// The identity parser accepts any JSON object; the NetResult is discarded, so the caller
		// learns nothing of success or failure.
		call("/error", form, json -> json);
	}

	private static <T> NetResult<T> call(String path, String form, Parser<T> parser) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(Config.SERVER_URL + path).openConnection();
			// Connecting may take 5 s and each read 15 s; a timeout is an IOException and so
			// becomes CODE_CANNOT_REACH_SERVER.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(15000);
			// A form makes this a POST, because setDoOutput switches HttpURLConnection from GET;
			// the body is written before getResponseCode sends the request.
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			// Any status but 200, for example 404 when there is no announcement, comes back as the
			// code with no result.
			if (status != HttpURLConnection.HTTP_OK) {
				return new NetResult<T>(status, null);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			in.close();
			// The whole body is read before parsing; text that is not a JSON object throws
			// JSONException.
			return new NetResult<T>(NetResult.CODE_OK, parser.parse(new JSONObject(body.toString("UTF-8"))));
		} catch (IOException e) {
			return new NetResult<T>(NetResult.CODE_CANNOT_REACH_SERVER, null);
		} catch (JSONException e) {
			return new NetResult<T>(NetResult.CODE_BAD_ANSWER, null);
		} finally {
			// Runs on every path, early returns and caught exceptions included.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String enc(String s) {
		try {
			// Null becomes an empty parameter rather than a NullPointerException.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}
}
