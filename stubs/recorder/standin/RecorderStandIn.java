/*
 * Stand-in for a network video recorder, for trying and testing the app on this machine: not a
 * recorder, and not written from any vendor's documents, only from the requests the app sends.
 * It answers GET /api?request=NAME&... over HTTPS on 127.0.0.1, computing every answer from its
 * data file (accounts, cameras, events, system facts) and the request. Snapshots are images it
 * draws (one colour per camera), clips are bytes it makes per event.
 *
 *   java stubs/recorder/standin/RecorderStandIn.java <port> <data file>
 *
 * The key is made at start with the JDK's keytool. The data file format is described in
 * stubs/recorder/recorder.data. It writes its HTTP replies itself on a plain SSLServerSocket, so
 * that header names go out as a recorder sends them (the JDK's HttpServer would send
 * "Set-cookie", which the JVM's HttpsURLConnection then does not find as "Set-Cookie").
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class RecorderStandIn {
	static final String COOKIE = "FRCSESSION";
	static final String CLIP_DIR = "/admin/local-videos/";
	static final Color[] COLOURS = { new Color(200, 40, 40), new Color(40, 160, 60), new Color(40, 80, 200),
			new Color(220, 180, 30), new Color(150, 60, 190), new Color(30, 170, 170) };

	static class Account { String name, password, type; }
	static class Camera { String name, location, status; Color colour; }
	static class Event { String mkey, camera, time, message; int flags, snapshots; }

	/** One request: its path, query and cookie, and the connection the reply goes to. */
	static class Exchange {
		String path, raw_query, cookie;
		Socket socket;
		List<String> headers = new ArrayList<>();
	}

	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<String, Camera> cameras = new LinkedHashMap<>();
	final List<Event> events = new ArrayList<>();  // newest first
	final Map<String, String> info = new HashMap<>();
	final Map<String, String> sessions = new ConcurrentHashMap<>();  // session -> account
	final Map<String, String> tokens = new ConcurrentHashMap<>();    // device uuid -> token
	final long started = System.currentTimeMillis();
	final SecureRandom random = new SecureRandom();
	SSLServerSocket server;
	ExecutorService pool;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java RecorderStandIn.java <port> <data file>");
			System.exit(2);
		}
		RecorderStandIn nvr = new RecorderStandIn(Path.of(args[1]));
		nvr.start(Integer.parseInt(args[0]));
		System.out.println("recorder stand-in on https://127.0.0.1:" + nvr.port());
	}

	public RecorderStandIn(Path data) throws IOException {
		int n = 0;
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "account":
				Account a = new Account();
				a.name = f[1]; a.password = f[2]; a.type = f[3];
				accounts.put(a.name, a);
				break;
			case "camera":
				Camera c = new Camera();
				c.name = f[1]; c.location = f[2]; c.status = f[3];
				c.colour = COLOURS[n++ % COLOURS.length];
				cameras.put(c.name, c);
				break;
			case "event":
				Event e = new Event();
				e.mkey = f[1]; e.camera = f[2]; e.time = f[3]; e.message = f[4];
				e.flags = Integer.parseInt(f[5]); e.snapshots = Integer.parseInt(f[6]);
				int pos = 0;
				while (pos < events.size() && events.get(pos).time.compareTo(e.time) >= 0)
					pos++;
				events.add(pos, e);
				break;
			case "info":
				info.put(f[1], f[2]);
				break;
			default:
				throw new IOException("unknown record: " + line);
			}
		}
	}

	public void start(int port) throws Exception {
		server = (SSLServerSocket) ssl_context().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		pool = Executors.newCachedThreadPool();
		pool.execute(() -> accept(server));
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		pool.shutdownNow();
	}

	void accept(ServerSocket server) {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				pool.execute(() -> serve(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Reads "GET <target> HTTP/1.x" and its headers, then answers it. */
	void serve(Socket s) {
		try {
			s.setSoTimeout(20000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] first = String.valueOf(in.readLine()).split(" ");
			Exchange ex = new Exchange();
			ex.socket = s;
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
				if (line.toLowerCase(Locale.ROOT).startsWith("cookie:"))
					ex.cookie = line.substring(7).trim();
			String target = first.length > 1 ? first[1] : "/";
			int q = target.indexOf('?');
			ex.path = q < 0 ? target : target.substring(0, q);
			ex.raw_query = q < 0 ? null : target.substring(q + 1);
			handle(ex);
		} catch (IOException e) {
			// the app went away
		} finally {
			try { s.close(); } catch (IOException e) {}
		}
	}

	/** The tokens registered with FRC_SetDeviceToken, by device. */
	public Map<String, String> tokens() {
		return new HashMap<>(tokens);
	}

	/** The bytes of clip number shot of an event, as FRC_Camera downloads them. */
	public static byte[] clip(String mkey, int shot) {
		byte[] head = ("clip " + mkey + " " + shot + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] b = new byte[20000 + 1000 * shot];
		for (int i = 0; i < b.length; i++)
			b[i] = i < head.length ? head[i] : (byte) (i * 31 + mkey.hashCode() + shot);
		return b;
	}

	SSLContext ssl_context() throws Exception {
		File dir = Files.createTempDirectory("recorder").toFile();
		File ks = new File(dir, "key.p12");
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "recorder", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, "standin".toCharArray());
		}
		ks.delete();
		dir.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "standin".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	void handle(Exchange ex) throws IOException {
		try {
			Map<String, String> q = query(ex.raw_query);
			String path = ex.path;
			String request = q.getOrDefault("request", "");
			if (path.equals("/api") && request.equals("FRC_UserLogin")) {
				login(ex, q);
				return;
			}
			String account = session(ex);
			if (account == null) {
				send(ex, 200, "application/json", "{\"errorType\":\"7\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (path.startsWith("/snapshot/")) {  // /snapshot/<event>/shot<k>.png
				String[] p = path.split("/");
				Event e = event(p[2]);
				int shot = shot(p[3]);
				if (e == null || shot < 1 || shot > e.snapshots)
					send(ex, 404, "text/plain", new byte[0]);
				else
					send(ex, 200, "image/png", image(colour(e.camera), 640, 480, shot));
				return;
			}
			switch (request) {
			case "FRC_Sysinfo": json(ex, sysinfo()); break;
			case "FRC_CameraCollection": json(ex, camera_collection()); break;
			case "FRC_Camera": camera(ex, q.getOrDefault("mkey", "")); break;
			case "FRC_VideoStreamRTSP": json(ex, rtsp(ex, q)); break;
			case "FRC_NotificationCollection": json(ex, notification_collection(q)); break;
			case "FRC_Notification": json(ex, notification(q.getOrDefault("mkey", ""))); break;
			case "FRC_SetDeviceToken": json(ex, set_device_token(q)); break;
			default: json(ex, "{\"status\":\"0\",\"error\":" + str("unknown request") + "}");
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	void login(Exchange ex, Map<String, String> q) throws IOException {
		Account a = accounts.get(q.getOrDefault("name", ""));
		if (a == null || !a.password.equals(q.getOrDefault("password", ""))) {
			json(ex, "{\"status\":\"0\"}");
			return;
		}
		String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		sessions.put(id, a.name);
		int unread = 0;
		for (Event e : events)
			if (e.flags != 1)
				unread++;
		ex.headers.add("Set-Cookie: " + COOKIE + "=" + id + "; path=/; secure");
		json(ex, "{\"status\":\"1\",\"type\":" + str(a.type) + ",\"new_notif\":" + unread + ",\"tot_notif\":" + events.size() + "}");
	}

	String session(Exchange ex) {
		String header = ex.cookie;
		if (header == null)
			return null;
		for (String part : header.split(";")) {
			part = part.trim();
			if (part.startsWith(COOKIE + "="))
				return sessions.get(part.substring(COOKIE.length() + 1));
		}
		return null;
	}

	String sysinfo() {
		long up = (System.currentTimeMillis() - started) / 1000;
		String uptime = String.format(Locale.US, "%d day(s) %02d:%02d:%02d", up / 86400, up / 3600 % 24, up / 60 % 60, up % 60);
		StringBuilder sb = new StringBuilder("{");
		for (String k : new String[] { "serial", "firmware", "log_disk", "video_disk", "cpu", "memory", "load" })
			sb.append(str(k)).append(':').append(str(info.getOrDefault(k, ""))).append(',');
		sb.append("\"uptime\":").append(str(uptime));
		sb.append(",\"systime\":").append(str(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US).format(new Date())));
		sb.append(",\"sessions\":").append(str(Integer.toString(sessions.size())));
		return sb.append('}').toString();
	}

	String camera_collection() {
		StringBuilder sb = new StringBuilder("{\"collection\":[");
		for (Camera c : cameras.values()) {
			if (sb.charAt(sb.length() - 1) == '}')
				sb.append(',');
			sb.append("{\"name\":").append(str(c.name)).append(",\"mkey\":").append(str(c.name))
				.append(",\"location\":").append(str(c.location)).append(",\"status\":").append(str(c.status)).append('}');
		}
		return sb.append("]}").toString();
	}

	/** A camera's snapshot as a data URI, or with a clip path the clip's bytes. */
	void camera(Exchange ex, String mkey) throws IOException {
		if (mkey.startsWith(CLIP_DIR)) {  // /admin/local-videos/<event>/normal/shot<k>.mp4
			String[] p = mkey.substring(CLIP_DIR.length()).split("/");
			Event e = p.length == 3 ? event(p[0]) : null;
			int shot = e == null ? 0 : shot(p[2]);
			if (e == null || !p[1].equals("normal") || shot < 1 || shot > e.snapshots)
				send(ex, 404, "text/plain", new byte[0]);
			else
				send(ex, 200, "video/mp4", clip(e.mkey, shot));
			return;
		}
		Camera c = cameras.get(mkey);
		if (c == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String b64 = Base64.getEncoder().encodeToString(image(c.colour, 320, 240, 0));
		send(ex, 200, "text/plain", ("data:image/png;base64," + b64).getBytes(StandardCharsets.US_ASCII));
	}

	String rtsp(Exchange ex, Map<String, String> q) {
		Camera c = cameras.get(q.getOrDefault("vid", ""));
		if (c == null || c.status.equals("0"))
			return "{\"status\":\"0\"}";
		String transport = "1".equals(q.get("transport")) ? "udp" : "tcp";
		return "{\"url\":" + str("rtsp://" + ex.socket.getLocalAddress().getHostAddress() + ":554/live/"
				+ c.name.replace(" ", "%20") + "?transport=" + transport) + "}";
	}

	String notification_collection(Map<String, String> q) {
		int size = Integer.parseInt(q.getOrDefault("pageSize", "25"));
		int start = Integer.parseInt(q.getOrDefault("startIndex", "0"));
		StringBuilder sb = new StringBuilder("{\"collection\":[");
		int n = 0;
		for (int i = Math.max(start, 0); i < events.size() && n < size; i++, n++) {
			Event e = events.get(i);
			sb.append(n > 0 ? "," : "").append("{\"mkey\":").append(str(e.mkey)).append(",\"camera\":").append(str(e.camera))
				.append(",\"time\":").append(str(e.time)).append(",\"short_msg\":").append(str(e.message))
				.append(",\"flags\":").append(e.flags).append('}');
		}
		return sb.append("],\"totalCount\":").append(events.size()).append(",\"subCount\":").append(n).append('}').toString();
	}

	/** One event with a preview and a clip per snapshot; asking for it marks it read. */
	String notification(String mkey) throws Exception {
		Event e = event(mkey);
		if (e == null)
			return "{\"status\":\"0\"}";
		e.flags = 1;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Date t = f.parse(e.time);
		StringBuilder previews = new StringBuilder(), videos = new StringBuilder();
		for (int k = 1; k <= e.snapshots; k++) {
			String sep = k > 1 ? "," : "";
			previews.append(sep).append("{\"time\":").append(str(f.format(new Date(t.getTime() + 2000L * (k - 1)))))
				.append(",\"url\":").append(str("/snapshot/" + e.mkey + "/shot" + k + ".png")).append('}');
			videos.append(sep).append("{\"vid\":").append(str(e.mkey + "/shot" + k)).append('}');
		}
		return "{\"camera\":" + str(e.camera) + ",\"short_msg\":" + str(e.message) + ",\"previews\":[" + previews
				+ "],\"videos\":[" + videos + "]}";
	}

	String set_device_token(Map<String, String> q) {
		String uuid = q.getOrDefault("uuid", ""), token = q.getOrDefault("token", "");
		if (token.isEmpty())
			return "{\"status\":\"0\"}";
		tokens.put(uuid, token);
		System.out.println("recorder stand-in: device " + q.get("name") + " (" + uuid + ", type " + q.get("type")
				+ ") registered for " + q.get("nvr_name") + ": " + token);
		return "{\"status\":\"1\"}";
	}

	Event event(String mkey) {
		for (Event e : events)
			if (e.mkey.equals(mkey))
				return e;
		return null;
	}

	/** The number in a file name such as shot2.mp4, 0 when there is none. */
	static int shot(String file) {
		int dot = file.lastIndexOf('.');
		String digits = (dot < 0 ? file : file.substring(0, dot)).replaceAll("\\D", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	Color colour(String camera) {
		Camera c = cameras.get(camera);
		return c == null ? Color.GRAY : c.colour;
	}

	/** A solid image of the camera's colour; later shots of an event are drawn a little darker. */
	static byte[] image(Color colour, int w, int h, int shot) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Color c = colour;
		for (int i = 1; i < shot; i++)
			c = c.darker();
		int rgb = c.getRGB();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return q;
	}

	static String str(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.append('"').toString();
	}

	void json(Exchange ex, String body) throws IOException {
		send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(Exchange ex, int code, String type, byte[] body) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found" : " Error"));
		head.append("\r\nContent-Type: ").append(type).append("\r\nContent-Length: ").append(body.length);
		for (String h : ex.headers)
			head.append("\r\n").append(h);
		head.append("\r\nConnection: close\r\n\r\n");
		OutputStream out = ex.socket.getOutputStream();
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
