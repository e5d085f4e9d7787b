/*
 * Fetches JSON from two fixed public book-metadata hosts for the web layer. get checks the address
 * and builds the User-Agent on the calling thread, then hands the request to one background
 * worker. The worker reads at most about 2 MiB and resolves with the HTTP status and body text.
 * Error statuses still resolve, so the web side must check status itself. Only bad or off-list
 * addresses, off-list redirects, oversized bodies and I/O failures reject.
 */
package com.personal.readerapp;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Native fetch of book metadata from Open Library / Google Books.
 *
 *  Security: https-only, fixed host allowlist (checked on the requested URL and on
 *  the final URL after redirects - a redirect off-list fails the call), byte cap. */
@CapacitorPlugin(name = "Meta")
public class MetaPlugin extends Plugin {

	private static final int MAX_BYTES = 2 * 1024 * 1024;
	private static final String UA_BASE = "Alexandrium/1.8 (ebook reader; book info lookup";
	/**
	 * One worker thread, so lookups run one at a time in submission order and never block the
	 * bridge thread.
	 */
	private static final ExecutorService POOL = Executors.newSingleThreadExecutor();

	private static boolean allowedHost(final String host) {
		return "openlibrary.org".equals(host) || "www.googleapis.com".equals(host);
	}

	@PluginMethod public void get(final PluginCall call) {
		final String url = call.getString("url");
		if (url == null || !url.startsWith("https://")) { call.reject("only https addresses are allowed"); return; }
		final URL parsed;
		try { parsed = new URL(url); } catch (final Exception e) { call.reject("bad address"); return; }
		if (!allowedHost(parsed.getHost())) { call.reject("this address is not allowed"); return; }
		String contact = call.getString("contact", "");
		if (contact == null) contact = "";
		// keep only a plain mail/url-ish token in the UA
		contact = contact.replaceAll("[^A-Za-z0-9@.:/_+\\- ]", "").trim();
		final String ua = UA_BASE + (contact.isEmpty() ? "" : ("; " + contact)) + ")";
		POOL.execute(() -> {
			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) parsed.openConnection();
				con.setInstanceFollowRedirects(true);
				con.setConnectTimeout(30000);
				con.setReadTimeout(30000);
				con.setRequestProperty("User-Agent", ua);
				con.setRequestProperty("Accept", "application/json");
				final int status = con.getResponseCode();
				// getResponseCode has already followed any redirects, so getURL here is the final
				// address and must pass the same host check.
				if (!allowedHost(con.getURL().getHost())) { call.reject("this address is not allowed"); return; }
				// For status 400 and above the body comes from the error stream, which may be
				// null; then an empty body is resolved with the status.
				final InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
				final ByteArrayOutputStream buf = new ByteArrayOutputStream();
				if (in != null) {
					try {
						final byte[] tmp = new byte[8192];
						while (true) {
							final int n = in.read(tmp);
							if (n <= 0) break;
							buf.write(tmp, 0, n);
							// Checked after each write, so up to one extra 8 KiB chunk can be read
							// before the call fails.
							if (buf.size() > MAX_BYTES) throw new Exception("the answer is too large");
						}
					} finally {
						in.close();
					}
				}
				final JSObject ret = new JSObject();
				ret.put("status", status);
				ret.put("body", buf.toString("UTF-8"));
				call.resolve(ret);
			} catch (final Exception e) {
				call.reject("network: " + e.getMessage());
			} finally {
				if (con != null) con.disconnect();
			}
		});
	}
}
