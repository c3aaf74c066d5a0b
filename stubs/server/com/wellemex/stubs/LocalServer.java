/*
 * Stand-in for the outside update, push, statistics, key-map and touch servers, and a plain
 * stand-in for the ad service: one small HTTP server on 127.0.0.1:8080 that answers from its own
 * data folder and from what it received. stubs/hosts maps the host names the code uses to 127.0.0.1.
 * Data folder: dynlib/*.xz (game libs); push/*.properties (push messages, sent while modified after
 * the client's msgtimestamp: type, title, content,
 * fullContent, packageName, version, extime, file = an apk in push/, bigimg = a png in push/);
 * keymap/controller_keymap.xml; touch/<package>.xml; platform/Brisato.apk; ads/<name>.png (+ <name>.gif
 * beacon). Written by the server: records.txt (posted operation records), ids.properties (the ids it assigned).
 * Run: java stubs/server/com/wellemex/stubs/LocalServer.java [data folder]   (default stubs/server/data)
 */
package com.wellemex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (query != null)
			form.putAll(form(query));
		String answer = null;
		switch (path) {
			case "/PushCenter/checkpushmessage":
				answer = "{\"hasmsg\":" + messages().length + ",\"timestamp\":" + System.currentTimeMillis() + "}";
				break;
			case "/PushCenter/getpushmessage":
				answer = pushMessages(Long.parseLong(form.getOrDefault("msgtimestamp", "0")));
				break;
			case "/PushCenter/getpushbigimg":
				for (File m : messages())
					if (form.get("id").equals(String.valueOf(messageId(m))))
						path = "/push/" + props(m).getProperty("bigimg");
				break;
			case "/PushCenter/getCountId":
				answer = "{\"id\":\"" + countId(form.get("uuid")) + "\"}";
				break;
			case "/PushCenter/addOperationRecord":
				record("gid=" + form.get("gid") + " uuid=" + form.get("uuid") + " ops=" + form.get("jsonStr"));
				answer = "{}";
				break;
			case "/PushCenter/checkIsOpen":
			case "/BrisatoData/AdCallback":
				answer = "{}";
				break;
			case "/PushCenter/findPlatformApkURL":
				path = "/platform/Brisato.apk";
				break;
			case "/App/app/CheckControllerKeyMapUpdateTimeAction":
				Matcher t = Pattern.compile("<keymap[^>]*\\stime=\"(\\d+)\"").matcher(Files.readString(new File(data, "keymap/controller_keymap.xml").toPath()));
				answer = "{\"controllerKeyMapTime\":" + (t.find() ? t.group(1) : "0") + "}";
				break;
			case "/App/app/loadControllerKeyMap":
				path = "/keymap/controller_keymap.xml";
				break;
			case "/App/game/TouchSimulateCheckAction":
				path = "/touch/" + new File(form.get("packageName")).getName() + ".xml";
				break;
			case "/BrisatoData/FindData":
				answer = ads();
				break;
			default:
				break;
		}
		if (answer != null)
			send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
		else
			serveFile(ex, new File(data, path));
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	static Properties props(File f) throws IOException {
		Properties p = new Properties();
		try (FileReader r = new FileReader(f, StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	File[] messages() {
		File[] files = new File(data, "push").listFiles((d, n) -> n.endsWith(".properties"));
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	/** The server's id of a message file, assigned on first sight and kept in ids.properties. */
	synchronized long messageId(File m) throws IOException {
		return Long.parseLong(assign("msg." + m.getName(), 301));
	}

	synchronized String countId(String uuid) throws IOException {
		return assign("uuid." + uuid, 777);
	}

	String assign(String key, long first) throws IOException {
		File f = new File(data, "ids.properties");
		Properties ids = f.exists() ? props(f) : new Properties();
		String id = ids.getProperty(key);
		if (id == null) {
			long next = first;
			for (String k : ids.stringPropertyNames())
				if (k.startsWith(key.substring(0, key.indexOf('.') + 1)))
					next = Math.max(next, Long.parseLong(ids.getProperty(k)) + 1);
			ids.setProperty(key, id = String.valueOf(next));
			try (FileWriter w = new FileWriter(f, StandardCharsets.UTF_8)) {
				ids.store(w, null);
			}
		}
		return id;
	}

	synchronized void record(String line) throws IOException {
		try (FileWriter w = new FileWriter(new File(data, "records.txt"), StandardCharsets.UTF_8, true)) {
			w.write(line + "\n");
		}
	}

	/**
	 * The push messages stored (file modified) after the server time the client got last; url,
	 * lengths and md5 values come from the files beside them.
	 */
	String pushMessages(long since) throws Exception {
		StringBuilder sb = new StringBuilder("{\"timestamp\":" + System.currentTimeMillis() + ",\"msgs\":[");
		File[] files = Arrays.stream(messages()).filter(m -> m.lastModified() > since).toArray(File[]::new);
		for (int i = 0; i < files.length; i++) {
			Properties p = props(files[i]);
			long id = messageId(files[i]);
			File apk = new File(data, "push/" + p.getProperty("file", "-"));
			File img = new File(data, "push/" + p.getProperty("bigimg", "-"));
			sb.append(i > 0 ? "," : "").append("{\"id\":").append(id)
				.append(",\"type\":").append(p.getProperty("type", "1"))
				.append(",\"title\":").append(json(p.getProperty("title", "")))
				.append(",\"content\":").append(json(p.getProperty("content", "")))
				.append(",\"fullContent\":").append(json(p.getProperty("fullContent", "")))
				.append(",\"url\":").append(json(apk.isFile() ? "http://push.main-server.example:" + PORT + "/push/" + apk.getName() : p.getProperty("url", "")))
				.append(",\"packageName\":").append(json(p.getProperty("packageName", "")))
				.append(",\"version\":").append(p.getProperty("version", "0"))
				.append(",\"imgId\":").append(img.isFile() ? id : 0)
				.append(",\"bigimgId\":").append(img.isFile() ? id : 0)
				.append(",\"md5Img\":\"\",\"md5ImgBig\":").append(json(img.isFile() ? md5(img) : ""))
				.append(",\"md5File\":").append(json(apk.isFile() ? md5(apk) : ""))
				.append(",\"extime\":").append(p.getProperty("extime", "0")).append("}");
		}
		return sb.append("]}").toString();
	}

	/** Ad stand-in: one ad per png in ads/, its gif (if any) as the beacon. */
	String ads() {
		StringBuilder sb = new StringBuilder("{\"resCode\":1,\"extraAd\":[");
		File[] files = new File(data, "ads").listFiles((d, n) -> n.endsWith(".png"));
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName().replace(".png", "");
			String base = "http://api.example:" + PORT + "/ads/" + name;
			sb.append(i > 0 ? "," : "").append("{\"adimage\":\"").append(base).append(".png\",\"beacons\":[")
				.append(new File(data, "ads/" + name + ".gif").isFile() ? "\"" + base + ".gif\"" : "")
				.append("],\"clicktarget\":\"").append(base).append(".html\",\"isShow\":1,\"location\":0,\"name\":\"")
				.append(name).append("\",\"type\":").append(i + 1).append("}");
		}
		return sb.append("]}").toString();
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
