/*
 * Stand-in for the outside update servers: one small HTTP server on 127.0.0.1:8080 that answers
 * from its own data folder. stubs/hosts maps the host names the code uses to 127.0.0.1.
 * Run: java stubs/server/com/wellemex/stubs/LocalServer.java [data folder]   (default stubs/server/data)
 */
package com.wellemex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

public class LocalServer {
	public static final int PORT = 8080;
	final File data;
	HttpServer server;

	public LocalServer(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		new LocalServer(new File(args.length > 0 ? args[0] : "stubs/server/data")).start();
		System.out.println("LocalServer listening on 127.0.0.1:" + PORT);
	}

	public LocalServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange ex) throws Exception {
		String query = ex.getRequestURI().getRawQuery();
		if (query != null && query.contains("action=getAndroidDynamicLib")) {
			send(ex, 200, dynamicLibList().getBytes(StandardCharsets.UTF_8));
			return;
		}
		serveFile(ex, new File(data, ex.getRequestURI().getPath()));
	}

	/** The game's update list: one entry per .xz file in data/dynlib, length and md5 computed from the file. */
	String dynamicLibList() throws Exception {
		StringBuilder sb = new StringBuilder("{\"fileList\":[");
		File[] files = new File(data, "dynlib").listFiles((d, n) -> n.endsWith(".xz"));
		for (int i = 0; files != null && i < files.length; i++) {
			File f = files[i];
			sb.append(i > 0 ? "," : "").append("{\"name\":\"").append(f.getName())
				.append("\",\"url\":\"http://download.update-host.example:").append(PORT).append("/dynlib/").append(f.getName())
				.append("\",\"contentLength\":").append(f.length())
				.append(",\"md5\":\"").append(md5(f)).append("\"}");
		}
		return sb.append("]}").toString();
	}

	static String md5(File f) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
	}

	/** Serves a file of the data folder, honouring "Range: bytes=a-b" with a 206 (the end clamped to the file). */
	void serveFile(HttpExchange ex, File f) throws IOException {
		if (!f.isFile() || !f.getCanonicalPath().startsWith(data.getCanonicalPath())) {
			send(ex, 404, new byte[0]);
			return;
		}
		long len = f.length(), from = 0, to = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] ab = range.substring(6).split("-", 2);
			from = Long.parseLong(ab[0].trim());
			if (ab.length > 1 && !ab[1].trim().isEmpty()) to = Math.min(to, Long.parseLong(ab[1].trim()));
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		byte[] body = new byte[(int) Math.max(0, to - from + 1)];
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			in.seek(from);
			in.readFully(body);
		}
		send(ex, range != null ? 206 : 200, body);
	}

	static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
