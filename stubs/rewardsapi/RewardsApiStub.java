// A stand-in of the rewards API, for the tests and the start: not the real server.
// POST /api/api.php answers get_radius_offers from stubs/offers.json and keeps what send_tap sends;
// GET /images/NAME serves stubs/images/NAME. It listens on 127.0.0.1 port 443 (HTTPS), with the key
// that the build makes in target/rewards-api.p12 (javax.net.ssl.keyStore, set in pom.xml).
package rewardsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardsApiStub {
	public static final String IMAGE_URL = "https://www.rewards-api.example/images/";

	/** The offers it serves: stubs/offers.json, with a URL for each image filename. */
	public final JSONArray offers;
	/** Each send_tap request received, whole. */
	public final List<JSONObject> taps = Collections.synchronizedList(new ArrayList<JSONObject>());

	private final String apiKey;
	private final HttpsServer server;

	public RewardsApiStub(String apiKey) throws IOException, JSONException, GeneralSecurityException {
		this.apiKey = apiKey;
		offers = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/offers.json")), StandardCharsets.UTF_8));
		for (int i = 0; i < offers.length(); i++) {
			JSONObject offer = offers.getJSONObject(i);
			JSONArray keys = offer.names();
			for (int k = 0; k < keys.length(); k++) {
				String key = keys.getString(k);
				if (key.endsWith("_filename")) {
					String filename = offer.getString(key);
					offer.put(key.replace("filename", "url"), filename.isEmpty() ? "" : IMAGE_URL + filename);
				}
			}
		}
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/api/api.php", this::api);
		server.createContext("/images/", this::image);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void api(HttpExchange exchange) throws IOException {
		JSONObject reply = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String name = request.optString("request");
			if (!apiKey.equals(request.optString("api_key"))) {
				reply.put("result_code", 401).put("result_message", "Invalid API key");
			} else if (name.equals("get_radius_offers")) {
				reply.put("result_code", 200).put("offers", radiusOffers(request));
			} else if (name.equals("send_tap")) {
				taps.add(request);
				reply.put("result_code", 200).put("result_message", "Tap stored");
			} else {
				reply.put("result_code", 400).put("result_message", "Unknown request " + name);
			}
		} catch (JSONException e) {
			reply = new JSONObject(Collections.singletonMap("result_code", 400));
		}
		send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	// The offers in the zipcode asked for, or within radius miles of latitude/longitude
	private JSONArray radiusOffers(JSONObject request) throws JSONException {
		JSONArray found = new JSONArray();
		for (int i = 0; i < offers.length(); i++) {
			JSONObject offer = new JSONObject(offers.getJSONObject(i).toString());
			if (request.getString("mode").equals("zipcode")) {
				if (!offer.getString("zipcode").equals(request.optString("zipcode"))) {
					continue;
				}
			} else {
				double distance = miles(request.getDouble("latitude"), request.getDouble("longitude"),
						offer.getDouble("latitude"), offer.getDouble("longitude"));
				if (distance > request.optDouble("radius", 0)) {
					continue;
				}
				offer.put("distance", String.format(Locale.US, "%.2f", distance));
			}
			found.put(offer);
		}
		return found;
	}

	// Great-circle distance in miles
	private static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 3958.8 * Math.asin(Math.sqrt(a));
	}

	private void image(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/images/".length());
		File file = new File("stubs/images", name);
		if (name.contains("/") || !file.isFile()) {
			send(exchange, 404, new byte[0]);
		} else {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
