/*
 * Part of the replacement server: its store. Tables of JSON rows with numeric ids, kept in one
 * JSON file that is rewritten after each call the server answers, so a restart keeps what the app
 * posted. A table that the store doesn't hold yet is filled from the seed file of that name
 * (operator-made catalogue data) in the seed folder ("server.seed", default stubs/server/seed).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class Store {

	/** How rows show their create_time; "_t" holds the same moment in epoch seconds. */
	public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private final File file;
	private final File seeds = new File(System.getProperty("server.seed", "stubs/server/seed"));
	private final JsonObject tables;
	private final JsonObject sequences;

	Store(File file) {
		this.file = file;
		JsonObject data = new JsonObject();
		if (file.exists()) {
			try {
				data = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
			} catch (IOException e) {
				throw new IllegalStateException("can't read " + file, e);
			}
		}
		if (!data.has("tables")) {
			data.add("tables", new JsonObject());
			data.add("sequences", new JsonObject());
		}
		tables = data.getAsJsonObject("tables");
		sequences = data.getAsJsonObject("sequences");
	}

	private JsonArray table(String name) {
		if (!tables.has(name)) {
			JsonArray rows = new JsonArray();
			tables.add(name, rows);
			File seed = new File(seeds, name + ".json");
			if (seed.exists()) {
				try {
					for (JsonElement row : JsonParser.parseString(Files.readString(seed.toPath())).getAsJsonArray()) {
						insert(name, row.getAsJsonObject());
					}
				} catch (IOException e) {
					throw new IllegalStateException("can't read " + seed, e);
				}
			}
		}
		return tables.getAsJsonArray(name);
	}

	/** Adds the row, giving it the next id unless it has one, and returns it. */
	public JsonObject insert(String name, JsonObject row) {
		JsonArray rows = table(name);
		long next = sequences.has(name) ? sequences.get(name).getAsLong() + 1 : 1;
		if (row.has("id")) {
			next = Math.max(next, row.get("id").getAsLong());
		} else {
			row.addProperty("id", next);
		}
		sequences.addProperty(name, next);
		long now = System.currentTimeMillis() / 1000;
		if (!row.has("_t")) {
			row.addProperty("_t", now);
		}
		if (!row.has("create_time")) {
			row.addProperty("create_time", TIME.format(LocalDateTime.ofEpochSecond(row.get("_t").getAsLong(), 0, ZoneOffset.ofHours(8))));
		}
		rows.add(row);
		return row;
	}

	public List<JsonObject> all(String name) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement row : table(name)) {
			list.add(row.getAsJsonObject());
		}
		return list;
	}

	public List<JsonObject> where(String name, Predicate<JsonObject> test) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject row : all(name)) {
			if (test.test(row)) {
				list.add(row);
			}
		}
		return list;
	}

	/** The first row that passes, or null. */
	public JsonObject first(String name, Predicate<JsonObject> test) {
		List<JsonObject> rows = where(name, test);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public JsonObject byId(String name, long id) {
		return first(name, row -> row.get("id").getAsLong() == id);
	}

	public int delete(String name, Predicate<JsonObject> test) {
		JsonArray rows = table(name);
		int removed = 0;
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (test.test(rows.get(i).getAsJsonObject())) {
				rows.remove(i);
				removed++;
			}
		}
		return removed;
	}

	/** Writes the store out; each call the server answers ends with it. */
	public void save() {
		JsonObject data = new JsonObject();
		data.add("tables", tables);
		data.add("sequences", sequences);
		try {
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), GSON.toJson(data), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("can't write " + file, e);
		}
	}
}
