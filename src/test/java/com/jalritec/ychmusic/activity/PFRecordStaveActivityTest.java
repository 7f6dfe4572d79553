/*
 * Records through the app's stave screen with a simulated microphone and checks the resulting
 * score and its viewer. The first test feeds a steady A4 tone into ShadowAudioRecord and reaches
 * the recording screen from the game's music page. It lets a little over a second record, stops,
 * and reads the score file and WAV named in the intent for the display screen. It then opens the
 * stave viewer and checks the page it loads. The second test presses record during the count-down
 * and expects the take to keep running past it.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.eldetia.jni.JniHelper;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.record.PFRecordDisplayActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;

import testing.AppTestRunner;
import testing.Game;
import testing.Screens;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFRecordStaveActivityTest {

	@Test
	public void turnsWhatTheMicrophoneHearsIntoAStave() throws Exception {
		// The microphone permission is granted to the application before any screen asks for it.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// the microphone hears an A4 (440 Hz)
		long[] at = {0};
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					// Each sample is 8000 * sin(2π * 440 * n / 44100), a 440 Hz wave at 44100
					// samples a second with peak 8000; at n = 25 the angle is about 0.499π and the
					// value close to 8000.
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * at[0]++ / 44100));
				}
				// Every read fills the whole requested size and reports it, so the recorder never
				// sees a short read.
				return size;
			}
		});
		// the game's music page, then its 录谱 button
		AppActivity game = Game.start();
		// Asking the game side for the music page starts MainActivity, which Screens.next then
		// runs.
		JniHelper.transToMusicPage();
		MainActivity main = Screens.next(game, MainActivity.class);
		main.findViewById(R.id.btn2record).performClick();
		PFRecordStaveActivity screen = Screens.next(main, PFRecordStaveActivity.class);

		// the count-down starts the recording; a second and more of it is stopped
		Wait.until("the recording", () -> screen.findViewById(R.id.record_text).getVisibility() == View.VISIBLE);
		// The timer reads elapsed over maximum, so 00:01/10:00 means at least one second has been
		// taken.
		Wait.until("a second", () -> Screens.text(screen).contains("00:01/10:00"));
		screen.findViewById(R.id.record_button).performClick();
		// Stopping starts the display screen at once, so its intent is read without waiting.
		Intent shown = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(PFRecordDisplayActivity.class.getName(), shown.getComponent().getClassName());
		String xmlPath = shown.getStringExtra("xml_path");
		String score = new String(Files.readAllBytes(new File(xmlPath).toPath()), StandardCharsets.UTF_8);
		// The score must name step A in octave 4, matching the 440 Hz input; the score text is the
		// failure message.
		assertTrue(score, score.contains("<step>A</step>") && score.contains("<octave>4</octave>"));
		// The recording file is the record path plus .wav and must exceed 44100 bytes after a
		// second or more of input.
		assertTrue(new File(shown.getStringExtra("record_path") + ".wav").length() > 44100);

		// the stave viewer shows that score
		PFRecordDisplayActivity display = Screens.start(PFRecordDisplayActivity.class, shown);
		display.findViewById(R.id.btn2stave).performClick();
		PFViewRecordStaveActivity stave = Screens.next(display, PFViewRecordStaveActivity.class);
		String page = Shadows.shadowOf((WebView) stave.findViewById(R.id.stave_web_view)).getLastLoadedUrl();
		// The viewer loads octave.html from the app's files directory with the score path as the
		// filename query, encoded with / and : left as they are.
		assertEquals(Uri.fromFile(stave.getFileStreamPath("octave.html")) + "?filename=" + Uri.encode(xmlPath, "/:"), page);
		assertTrue(stave.getFileStreamPath("octave.html").length() > 0);
	}

	@Test
	public void aTakeStartedDuringTheCountDownKeepsRecordingWhenTheCountDownEnds() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		AppActivity game = Game.start();
		JniHelper.transToMusicPage();
		MainActivity main = Screens.next(game, MainActivity.class);
		main.findViewById(R.id.btn2record).performClick();
		PFRecordStaveActivity screen = Screens.next(main, PFRecordStaveActivity.class);

		// The record button is pressed before the count-down ends; the take must then run on for
		// four seconds, neither ended nor restarted when the count-down finishes.
		screen.findViewById(R.id.record_button).performClick();
		Wait.until("four seconds of the take", () -> Screens.text(screen).contains("00:04/10:00"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.record_text).getVisibility());
		// No display screen has been started while the take runs.
		assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
		// Stops the take so it does not keep running after the test.
		screen.findViewById(R.id.record_button).performClick();
	}
}
