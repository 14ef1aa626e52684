/*
 * Stand-in for the ad platform that the ad SDK com.evranex.adsdk talks to (wap.adsdk.example),
 * which can't be had here. A small HTTP server: the app reaches it as its HTTP proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=<its port>), so the SDK's own addresses stay.
 * It answers the ad request (/mo/SiteAd.ad) with the next ad of a short list, in turn, serves the
 * icon that each ad's ulogo names, accepts every other request (click notices, impressions, session
 * starts) and keeps each request it got for whoever started it.
 * Alone: java -cp target/test-classes adplatform.AdPlatform [port]
 */
package adplatform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class AdPlatform {

	/** One request as the platform got it. */
	public static final class Request {
		public final String path;
		public final String query;
		public final String body;
		public final String cookie;

		Request(String path, String query, String body, String cookie) {
			this.path = path;
			this.query = query;
			this.body = body;
			this.cookie = cookie;
		}
	}

	static final String HOST = "http://wap.adsdk.example";

	/** adid, text, icon colour */
	static final Object[][] ADS = {
		{"101", "鲜花速递，今日送达", Color.RED},
		{"102", "三十天学会英语口语", Color.BLUE},
		{"103", "特价机票天天有", Color.GREEN},
	};

	private final HttpServer server;
	private final List<Request> requests = new CopyOnWriteArrayList<>();
	private final List<String> served = new CopyOnWriteArrayList<>();
	private final AtomicInteger next = new AtomicInteger();

	/** The refresh interval in ms that the next ads carry; null leaves it out. */
	public volatile Integer interval;

	public AdPlatform(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a platform on a free port and points the JVM's HTTP proxy settings at it. */
	public static AdPlatform startAsProxy() throws IOException {
		AdPlatform platform = new AdPlatform(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(platform.port()));
		return platform;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The requests got on that path, in order. */
	public List<Request> requests(String path) {
		List<Request> found = new ArrayList<>();
		for (Request r : requests)
			if (r.path.equals(path))
				found.add(r);
		return found;
	}

	/** The texts of the ads served, in order. */
	public List<String> served() {
		return served;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(new Request(path, ex.getRequestURI().getRawQuery(), body,
				ex.getRequestHeaders().getFirst("Cookie")));
		byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
		if (path.equals("/mo/SiteAd.ad")) {
			Object[] ad = ADS[next.getAndIncrement() % ADS.length];
			served.add((String) ad[1]);
			String json = "{\"ulogo\":\"" + HOST + "/img/" + ad[0] + ".png\",\"adtext1\":\"" + ad[1]
					+ "\",\"adurl\":\"http://shop.adsdk.example/go?ssq=$(ssq)&sid=$(sid)&asq=$(asq)&aid=$(aid)\""
					+ ",\"url\":\"" + HOST + "/mo/AdClick.ad?adid=" + ad[0] + "\",\"adid\":\"" + ad[0]
					+ "\",\"asq\":\"a" + ad[0] + "\",\"ssq\":\"s" + ad[0] + "\""
					+ (interval == null ? "" : ",\"interval\":" + interval) + "}";
			answer = json.getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/img/")) {
			for (Object[] ad : ADS)
				if (path.equals("/img/" + ad[0] + ".png"))
					answer = icon((Color) ad[2]);
		}
		ex.sendResponseHeaders(200, answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}

	private static byte[] icon(Color colour) throws IOException {
		BufferedImage image = new BufferedImage(38, 38, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 38; x++)
			for (int y = 0; y < 38; y++)
				image.setRGB(x, y, colour.getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		AdPlatform platform = new AdPlatform(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Ad platform stand-in: run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
				+ platform.port());
	}
}
