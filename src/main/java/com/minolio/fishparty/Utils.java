/*
 * Performs HTTP GETs on a worker thread and delivers the response body to a callback.
 */
package com.minolio.fishparty;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class Utils {

	/**
	 * Called on the worker thread, so a caller that touches views has to switch threads itself.
	 */
	public interface NetWorkCallBack {
		void dataReady(String result);
	}

	/**
	 * GETs url with the parameters on a new thread and hands the body of a 200 answer to cb on
	 * that thread; any failure hands on "".
	 */
	public static void getDataFormHttpGet(final String tag, final String url,
			final List<NameValuePair> params, final NetWorkCallBack cb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = "";
				try {
					StringBuilder sb = new StringBuilder(url);
					char sep = url.contains("?") ? '&' : '?';
					for (NameValuePair p : params) {
						sb.append(sep).append(URLEncoder.encode(p.getName(), "UTF-8"));
						// A null value sends only the encoded name, with no =.
						if (p.getValue() != null) {
							sb.append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
						}
						sep = '&';
					}
					LogUtil.d(tag, "GET " + sb);
					HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
					// Limits of 10 s for the connect and for each read; a timeout lands in the
					// catch and leaves the result empty.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// A non-200 answer leaves the result empty without reading the body.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
						in.close();
						result = out.toString("UTF-8");
					}
					conn.disconnect();
				} catch (Exception e) {
					LogUtil.w(tag, "GET " + url + " failed: " + e);
				}
				// Reached once per call, after success or failure, so an empty body and an error
				// look the same to the callback.
				cb.dataReady(result);
			}
		}).start();
	}
}
