package testing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalritec.api.AccountInfoManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Users made on the replacement server as the app's own registration makes them. */
public final class TestUsers {

	private TestUsers() {
	}

	/** Registers a new user with e-mail and password "secret"; returns the server's log-in reply. */
	public static JsonObject register(String nickname) {
		JsonObject body = new JsonObject();
		String unique = nickname + System.nanoTime();
		body.addProperty("email", unique + "@test.example");
		body.addProperty("password", "secret");
		body.addProperty("nickname", unique);
		return post("/account/register", body, null);
	}

	/**
	 * Registers a user and stores the log-in in the app's account store, as a log-in screen does;
	 * returns the server's log-in reply.
	 */
	public static JsonObject registerInApp(String nickname) {
		return logIn(register(nickname));
	}

	/** Stores a log-in reply in the app's account store, as a log-in screen does; returns it. */
	public static JsonObject logIn(JsonObject reply) {
		try {
			AccountInfoManager.sharedManager().saveAccountInfoWithLogin(new JSONObject(reply.toString()));
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return reply;
	}

	/** As registerInApp; returns the user's id. */
	public static int loginInApp(String nickname) {
		return registerInApp(nickname).getAsJsonObject("user").get("id").getAsInt();
	}

	/** A GET of the replacement server's JSON. */
	public static JsonObject getJson(String pathAndQuery) {
		try (InputStream in = new URL("http://127.0.0.1:" + TestServer.get().port() + pathAndQuery).openStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A POST to the replacement server, as the user of the log-in reply when one is given. */
	public static JsonObject post(String path, JsonObject body, JsonObject login) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServer.get().port() + path).openConnection();
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			if (login != null) {
				http.setRequestProperty("X-MEET-USER-ID", login.getAsJsonObject("user").get("id").getAsString());
				http.setRequestProperty("X-MEET-USER-TOKEN", login.get("X-MEET-USER-TOKEN").getAsString());
			}
			try (OutputStream out = http.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = http.getInputStream()) {
				return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
