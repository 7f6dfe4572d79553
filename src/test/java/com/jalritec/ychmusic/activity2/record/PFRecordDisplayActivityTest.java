/*
 * Drives the recording display screen end to end: `recording()` writes a WAV file and a score file
 * into app storage and builds the screen's intent from their paths, and each test opens the screen
 * with that intent. The tests then press save and check the single row written to the works
 * content provider for the logged-in user. The first test also plays the recording through the
 * shared application player. The second removes the score path and checks that the stave button is
 * hidden and an empty score path is stored.
 */
package com.jalritec.ychmusic.activity2.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.jalritec.dao.PFWork;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import testing.AppTestRunner;
import testing.TestUsers;
import testing.TestWorks;

@RunWith(AppTestRunner.class)
public class PFRecordDisplayActivityTest {

	/** A 1.5 s recording with its score where the stave screen leaves them, and the display screen's intent for it. */
	public static Intent recording() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		File record = app.getFileStreamPath("MyRecordFile");
		// The WAV goes to the record path plus ".wav", while the intent carries the bare path, so
		// the screen is expected to add the extension itself.
		Files.write(new File(record.getPath() + ".wav").toPath(), TestWorks.wav(1500));
		Files.write(app.getFileStreamPath("MyRecognizeXML").toPath(), TestWorks.SCORE.getBytes(StandardCharsets.UTF_8));
		// The "duration" extra is 2, yet the saved row must report 1500, so the stored duration
		// comes from the 1500 ms audio file and not from this extra.
		return new Intent(app, PFRecordDisplayActivity.class).putExtra("record_path", record.getPath())
				.putExtra("xml_path", app.getFileStreamPath("MyRecognizeXML").getPath()).putExtra("duration", 2L);
	}

	@Test
	public void playsARecordingAndKeepsItAsALocalWork() throws IOException {
		int user = TestUsers.loginInApp("player");
		PFRecordDisplayActivity screen = Robolectric.buildActivity(PFRecordDisplayActivity.class, recording()).setup().get();
		screen.findViewById(R.id.play_button).performClick();
		// The player is the static `MusicApplication.player`, so this checks shared application
		// state and not a field of the screen.
		assertTrue(MusicApplication.player.isPlaying());

		screen.findViewById(R.id.btn2save).performClick();
		// Saving moves on to the works list rather than staying on this screen.
		assertEquals(PFWorksActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The query is filtered by the logged-in user's id, so rows saved under another test user
		// are not counted.
		try (Cursor work = screen.getContentResolver().query(PFWork.Work.CONTENT_URI, null, "USER_ID=" + user, null, null)) {
			assertEquals(1, work.getCount());
			work.moveToFirst();
			assertTrue(work.getString(work.getColumnIndex("NAME")).startsWith("录音"));
			assertArrayEquals(TestWorks.wav(1500), Files.readAllBytes(new File(work.getString(work.getColumnIndex("WAV_PATH"))).toPath()));
			assertEquals(TestWorks.SCORE, new String(Files.readAllBytes(new File(work.getString(work.getColumnIndex("XML_PATH"))).toPath()), StandardCharsets.UTF_8));
			assertTrue(work.getString(work.getColumnIndex("DATECREATED")).length() > 0);
			assertEquals(1500, work.getInt(work.getColumnIndex("DURATION")));
			// A saved recording stores an empty instrument and the "analog" stave type.
			assertEquals("", work.getString(work.getColumnIndex("INSTRUMENT")));
			assertEquals("analog", work.getString(work.getColumnIndex("STAVETYPE")));
		}
	}

	@Test
	public void aRecordingWithoutAStaveIsKeptWithItsRecordingOnly() throws IOException {
		int user = TestUsers.loginInApp("player");
		Intent withoutStave = recording();
		// Without "xml_path" the screen has no score to show.
		withoutStave.removeExtra("xml_path");
		PFRecordDisplayActivity screen = Robolectric.buildActivity(PFRecordDisplayActivity.class, withoutStave).setup().get();
		assertEquals(View.GONE, screen.findViewById(R.id.btn2stave).getVisibility());

		screen.findViewById(R.id.btn2save).performClick();
		assertEquals(PFWorksActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		try (Cursor work = screen.getContentResolver().query(PFWork.Work.CONTENT_URI, null, "USER_ID=" + user, null, null)) {
			work.moveToFirst();
			assertArrayEquals(TestWorks.wav(1500), Files.readAllBytes(new File(work.getString(work.getColumnIndex("WAV_PATH"))).toPath()));
			// The missing score is saved as an empty string, not as null.
			assertEquals("", work.getString(work.getColumnIndex("XML_PATH")));
		}
	}
}
