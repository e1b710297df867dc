// Stand-in for the app's three outside services, which can't be reached here: Google's geocoding
// API, OpenWeatherMap's current weather and the government's two-hour nowcast RSS feed, under their
// own paths. Run it as `java stubs/Services.java PORT [DIR]` (port 0 takes a free one); it prints
// the port it listens on, and reads places.csv and nowcast.csv in DIR (stubs) at each request.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Services {

	static Path dir;

	public static void main(String[] args) throws IOException {
		dir = Path.of(args.length > 1 ? args[1] : "stubs");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

		// The nearest place within 3 km, as the geocoding API's address components.
		server.createContext("/maps/api/geocode/json", e -> {
			String[] latlng = query(e).get("latlng").split(",");
			String[] place = nearest(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]), 3);
			reply(e, place == null ? "{\"status\":\"ZERO_RESULTS\",\"results\":[]}"
					: "{\"status\":\"OK\",\"results\":[{\"address_components\":["
					+ component(place[2], "\"route\"") + "," + component(place[3], "\"neighborhood\",\"political\"")
					+ "," + component(place[4], "\"country\",\"political\"") + "]}]}");
		});

		// The current weather of the nearest place.
		server.createContext("/data/2.5/weather", e -> {
			Map<String, String> q = query(e);
			String[] place = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), Double.MAX_VALUE);
			reply(e, "{\"weather\":[{\"id\":" + place[5] + ",\"main\":\"" + place[6] + "\",\"description\":\"" + place[7] + "\"}]}");
		});

		// Each region in upper case, its condition on the next line.
		server.createContext("/wip/pp/rndops/web/rss/rssNcast_NEW.xml", e -> {
			StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
					+ "<title>2 Hour Nowcast</title><item><title>Nowcast</title><description>\n");
			for (String[] region : rows("nowcast.csv")) feed.append(region[0].toUpperCase()).append('\n').append(region[1]).append('\n');
			reply(e, feed.append("</description></item></channel></rss>\n").toString());
		});

		server.start();
		System.out.println(server.getAddress().getPort());
	}

	static String component(String name, String types) {
		return "{\"long_name\":\"" + name + "\",\"types\":[" + types + "]}";
	}

	/** The row of places.csv nearest lat, lng, or null when none is within km. */
	static String[] nearest(double lat, double lng, double km) throws IOException {
		String[] best = null;
		for (String[] place : rows("places.csv")) {
			double dlat = Double.parseDouble(place[0]) - lat;
			double dlng = (Double.parseDouble(place[1]) - lng) * Math.cos(Math.toRadians(lat));
			double d = 111.2 * Math.sqrt(dlat * dlat + dlng * dlng);
			if (d <= km) {
				best = place;
				km = d;
			}
		}
		return best;
	}

	static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(dir.resolve(file))) {
			if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split(","));
		}
		return rows;
	}

	static Map<String, String> query(HttpExchange e) {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : e.getRequestURI().getQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		return q;
	}

	static void reply(HttpExchange e, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		e.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(bytes);
		}
	}
}
