/*
 * Stand-in for the app's web servers: the weather servers (m.weather.com.cn, www.weather.com.cn),
 * the air quality server (www.pm25.in) and the app vendor's update server
 * (cloud.appvendor.example). Tests and the start resolve those names to 127.0.0.1
 * (stubs/hosts), where this serves HTTP on port 80, in process. The weather of each city code,
 * the air quality of each city and the releases come from a data file (stubs/web.json); the
 * update server announces the release it is given as the latest and serves an apk it makes for
 * that release.
 */
package web;

import com.lo.util.LOlogger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WebServer {
	private static LOlogger mLogger = new LOlogger(WebServer.class);

	private final JSONObject weather;
	private final JSONObject pm2d5;
	private final JSONObject version;
	private final byte[] apk;
	private HttpServer server;

	/**
	 * @param dataFile the weather, air quality and releases (stubs/web.json)
	 * @param release the version name of the release the update server offers as the latest
	 */
	public WebServer(File dataFile, String release) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		weather = data.getJSONObject("weather");
		pm2d5 = data.getJSONObject("pm2_5");
		version = data.getJSONObject("releases").getJSONObject(release);
		version.put("verName", release);
		apk = makeApk(release);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		// m.weather.com.cn/data/<code>.html: the forecast
		server.createContext("/data/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				weatherinfo(exchange, "/data/", "forecast");
			}
		});
		// www.weather.com.cn/data/sk/<code>.html: the live reading
		server.createContext("/data/sk/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				weatherinfo(exchange, "/data/sk/", "sk");
			}
		});
		// www.pm25.in/api/querys/pm2_5.json?city=<CITY>&...: the city's stations
		server.createContext("/api/querys/pm2_5.json", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String city = null;
				String query = exchange.getRequestURI().getQuery();
				for (String param : query == null ? new String[0] : query.split("&")) {
					if (param.startsWith("city=")) {
						city = param.substring("city=".length());
					}
				}
				Object stations = city == null ? null : pm2d5.opt(city);
				send(exchange, stations == null ? null : stations.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		// cloud.appvendor.example/update.txt: the latest release
		server.createContext("/update.txt", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				JSONObject body = new JSONObject();
				try {
					body.put("version", version);
				} catch (JSONException e) {
					throw new IOException(e);
				}
				send(exchange, body.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		// cloud.appvendor.example/appvendor.apk: the latest release's package
		server.createContext("/appvendor.apk", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, apk);
			}
		});
		server.start();
		mLogger.info("web stand-in listening on 127.0.0.1:80");
	}

	public void stop() {
		server.stop(0);
	}

	/** {"weatherinfo":{...}}: the part (forecast or sk) of the city whose code the path ends with. */
	private void weatherinfo(HttpExchange exchange, String prefix, String part) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.endsWith(".html")) {
			JSONObject city = weather.optJSONObject(path.substring(prefix.length(), path.length() - ".html".length()));
			if (city != null) {
				JSONObject info = new JSONObject();
				try {
					info.put("weatherinfo", city.getJSONObject(part));
				} catch (JSONException e) {
					throw new IOException(e);
				}
				body = info.toString().getBytes(StandardCharsets.UTF_8);
			}
		}
		send(exchange, body);
	}

	/** 200 with the body, or 404 when there is none. */
	private void send(HttpExchange exchange, byte[] body) throws IOException {
		mLogger.debug("{} {}", exchange.getRequestURI(), body == null ? 404 : 200);
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	/** A small package (a zip, as apks are) naming its release. */
	private byte[] makeApk(String release) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("assets/release.txt"));
		zip.write(("versionName=" + release + "\n").getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}
}
