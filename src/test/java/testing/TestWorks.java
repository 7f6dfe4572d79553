package testing;

import com.google.gson.JsonObject;
import com.jalritec.qiniu.Conf;
import com.qiniu.android.storage.UploadOptions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Works published on the replacement server as the app publishes them: uploads, then /music/save. */
public final class TestWorks {

	/** A score of four quarter notes, C4 E4 G4 C5 (MIDI 60 to 72). */
	public static final String SCORE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><score-partwise><part id=\"P1\"><measure number=\"1\">"
			+ "<attributes><divisions>1</divisions></attributes>" + note("C", 4) + note("E", 4) + note("G", 4) + note("C", 5)
			+ "</measure></part></score-partwise>";

	private TestWorks() {
	}

	private static String note(String step, int octave) {
		return "<note><pitch><step>" + step + "</step><octave>" + octave + "</octave></pitch><duration>1</duration></note>";
	}

	/** A mono 16-bit 8 kHz WAV of the given length, silent. */
	public static byte[] wav(int ms) {
		int data = ms * 16;
		ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
		return wav.array();
	}

	/** Uploads the bytes through the app's upload settings, as its screens do; the attachment id. */
	public static int upload(byte[] bytes, String mime) {
		AtomicInteger id = new AtomicInteger();
		Conf.uploadManager().put(bytes, null, Conf.getToken(""), (key, info, reply) -> id.set(info.isOK() ? reply.optInt("id") : -1),
				new UploadOptions(null, mime, true, null, null));
		Wait.until("the upload", () -> id.get() != 0);
		return id.get();
	}

	/** Publishes a work with a one-second recording and SCORE as the user of the log-in reply. */
	public static JsonObject publish(JsonObject login, String title) {
		return publish(login, title, upload(wav(1000), "audio/wav"), upload(SCORE.getBytes(StandardCharsets.UTF_8), "application/xml"));
	}

	/** Publishes a work of already uploaded files; the server's work. */
	public static JsonObject publish(JsonObject login, String title, int audio, int score) {
		JsonObject body = new JsonObject();
		body.add("userId", login.getAsJsonObject("user").get("id"));
		body.addProperty("title", title);
		body.addProperty("appId", "3");
		body.addProperty("audio", audio);
		body.addProperty("digitalAudio", score);
		body.addProperty("duration", 1000);
		body.addProperty("staveType", "digital");
		return TestUsers.post("/api/music/save", body, login).getAsJsonObject("music");
	}
}
