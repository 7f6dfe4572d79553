/*
 * Replacement for the app's servers (platform API, account API, attachments and uploads, web
 * pages, the lesson program's backend), which can't be had here. One program on 127.0.0.1 only,
 * on the port given by the setting "server.port" (or the first argument); it keeps what the app
 * posts in a Store saved under its data folder ("server.data", default target/server-data) and
 * computes every answer from it. Operator-made catalogue data comes from the seed files beside it.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ReplacementServer {

	/** What a route does with one call; a JSON route returns the payload put beside errorCode. */
	public interface Route {
		JsonObject handle(Call call) throws Exception;
	}

	private final Map<String, Route> routes = new HashMap<>();
	private final Store store;
	private HttpServer http;

	public ReplacementServer(File dataFolder) {
		store = new Store(new File(dataFolder, "store.json"));
		Accounts.register(this);
		People.register(this);
		Attachments.register(this, new File(dataFolder, "attachments"));
		Talks.register(this);
		Classroom.register(this);
		Messages.register(this);
		Works.register(this, new File(dataFolder, "attachments"));
		SharePages.register(this);
		Concerts.register(this);
		Shop.register(this);
		Lessons.register(this);
		Money.register(this);
		PianoBackend.register(this);
		Teachers.register(this);
		WebPages.register(this, new File(dataFolder, "attachments"));
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("server.port", "8765"));
		ReplacementServer server = new ReplacementServer(new File(System.getProperty("server.data", "target/server-data")));
		server.start(port);
		System.out.println("replacement server on http://127.0.0.1:" + server.port());
	}

	public Store store() {
		return store;
	}

	public void get(String path, Route route) {
		routes.put("GET " + path, route);
	}

	public void post(String path, Route route) {
		routes.put("POST " + path, route);
	}

	Route route(String method, String path) {
		return routes.get(method + " " + path);
	}

	/** Starts listening on 127.0.0.1; port 0 takes a free one. */
	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", exchange -> new Call(this, exchange).answer());
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}
}
