/*
 * Stand-in for the app store server, which can't be had here. It serves the catalog in
 * stubs/store/catalog.txt (gameID packageName version apkFile) and the APK files in stubs/store/apk/
 * on 127.0.0.1:8082; stubs/hosts maps the store's host name to this machine.
 * Run alone: java stubs/store/StoreStub.java
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

public class StoreStub {
	public static final Path DIR = Path.of("stubs", "store");
	private static boolean started;

	/** Starts the server once; a server already listening on the port is taken as this one. */
	public static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8082), 0);
			server.createContext("/appStore/game_findByPackageNames", StoreStub::installed);
			server.createContext("/appStore/game_findUpgrade", StoreStub::upgrade);
			server.createContext("/apk/", StoreStub::apk);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		} catch (BindException e) {
			// already running
		}
		started = true;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("store stand-in on http://127.0.0.1:8082");
	}

	private static List<String[]> catalog() throws IOException {
		List<String[]> games = new ArrayList<>();
		for (String line : Files.readAllLines(DIR.resolve("catalog.txt"))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				games.add(line.trim().split("\\s+"));
			}
		}
		return games;
	}

	private static String param(HttpExchange ex, String name) {
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}

	/** The catalog's games among the comma-separated package names. */
	private static void installed(HttpExchange ex) throws IOException {
		List<String> names = Arrays.asList(param(ex, "packageNames").split(","));
		StringBuilder json = new StringBuilder();
		for (String[] game : catalog()) {
			if (names.contains(game[1])) {
				json.append(json.length() == 0 ? "" : ",").append(String.format(
						"{\"gameID\":%s,\"gameVersion\":\"%s\",\"gamePackageName\":\"%s\"}", game[0], game[2], game[1]));
			}
		}
		send(ex, 200, ("{\"contents\":[" + json + "]}").getBytes(StandardCharsets.UTF_8), "application/json");
	}

	/** The catalog's newest version of one package, with the URL of its APK. */
	private static void upgrade(HttpExchange ex) throws IOException {
		String json = "";
		for (String[] game : catalog()) {
			if (game[1].equals(param(ex, "packageName"))) {
				json = String.format("{\"gameID\":%s,\"gameVersion\":\"%s\",\"gameApkUrl\":\"http://%s/apk/%s\"}",
						game[0], game[2], ex.getRequestHeaders().getFirst("Host"), game[3]);
			}
		}
		send(ex, 200, ("{\"contents\":[" + json + "]}").getBytes(StandardCharsets.UTF_8), "application/json");
	}

	/** An APK file; a Range header bytes=from-to is answered with 206 and just those bytes. */
	private static void apk(HttpExchange ex) throws IOException {
		Path file = DIR.resolve("apk").resolve(Path.of(ex.getRequestURI().getPath()).getFileName().toString());
		if (!Files.isRegularFile(file)) {
			send(ex, 404, new byte[0], "text/plain");
			return;
		}
		byte[] data = Files.readAllBytes(file);
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, data, "application/vnd.android.package-archive");
			return;
		}
		String[] bounds = range.substring(6).split("-", -1);
		int from = Integer.parseInt(bounds[0]);
		int to = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		send(ex, 206, Arrays.copyOfRange(data, from, to + 1), "application/vnd.android.package-archive");
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		} catch (IOException e) {
			// the app may close the connection after reading the headers
		}
	}
}
