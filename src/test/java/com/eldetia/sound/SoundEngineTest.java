/*
 * Loads the piano sound effects through the sound engine on a shadowed SoundPool that records each
 * loaded sample's bytes, each play and each stop. The test then checks which sample and playback
 * rate a keyboard note picks: the rate is 2 to the power of a semitone offset over 12. Notes
 * outside the range return stream 0 without playing. The engine's volume switch moves the music
 * stream between 3 and 7. The shadow's lists are static and shared by every play in the test.
 */
package com.eldetia.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import testing.AppTestRunner;
import testing.Game;

@RunWith(AppTestRunner.class)
@Config(shadows = SoundEngineTest.DeviceSoundPool.class)
public class SoundEngineTest {

	/**
	 * The device's sound pool: a sample loaded from an asset gets its own sound id (Robolectric's
	 * pool gives every such load 0), each play and stop is noted.
	 */
	@Implements(SoundPool.class)
	public static class DeviceSoundPool extends ShadowSoundPool {
		/**
		 * Sample bytes in load order; the sound id returned for a load is its 1-based position
		 * here, so id n is LOADED.get(n - 1).
		 */
		static final List<byte[]> LOADED = new ArrayList<>();
		static final List<Playback> PLAYED = new ArrayList<>();
		static final List<Integer> STOPPED = new ArrayList<>();

		@Implementation
		protected int _load(FileDescriptor fd, long offset, long length, int priority) throws IOException {
			// Reads length bytes starting at offset, looping because a single read may return
			// fewer bytes than asked.
			ByteBuffer sample = ByteBuffer.allocate((int) length);
			// the asset's descriptor stays open: it belongs to the caller
			FileInputStream in = new FileInputStream(fd);
			// Positional reads leave the descriptor's own position where it was.
			while (sample.hasRemaining() && in.getChannel().read(sample, offset + sample.position()) > 0) {
			}
			// The size is read under the same lock as the add, so concurrent loads get distinct
			// ids.
			synchronized (LOADED) {
				LOADED.add(sample.array());
				return LOADED.size();
			}
		}

		@Override
		@Implementation
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
			PLAYED.add(new Playback(soundId, left, right, priority, loop, rate));
			// The base shadow still handles the play and produces the stream id.
			return super._play(soundId, left, right, priority, loop, rate);
		}

		@Implementation
		protected void stop(int streamId) {
			STOPPED.add(streamId);
		}
	}

	private static void assertPlays(AppActivity game, int stream, String sample, double rate) throws IOException {
		assertTrue(stream > 0);
		// Looks at the most recent play, so it must be called right after the play it checks.
		ShadowSoundPool.Playback played = DeviceSoundPool.PLAYED.get(DeviceSoundPool.PLAYED.size() - 1);
		try (InputStream asset = game.getAssets().open("notes/piano/" + sample)) {
			// Compares the asset file byte for byte with the sample loaded under the played sound
			// id.
			assertArrayEquals(sample, asset.readAllBytes(), DeviceSoundPool.LOADED.get(played.soundId - 1));
		}
		assertEquals(rate, played.rate, 1e-4);
		assertEquals(0.8f, played.leftVolume, 0);
		assertEquals(0.8f, played.rightVolume, 0);
	}

	@Test
	public void pianoNotesPlayTheNearestSampleAtTheRateOfTheirPitch() throws Exception {
		AppActivity game = Game.start();
		AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
		// Music volume starts at 3, so the check after loading shows that the engine raised it to
		// 7.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// loaded is static on SoundEngine, so it is reset before this load.
		SoundEngine.loaded = false;
		SoundEngine.loadSoundEffects();

		assertEquals(1, Game.await("onLoadedVedio").args[0]);
		assertEquals(22, DeviceSoundPool.LOADED.size());
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		CGNotePlayer player = new CGNotePlayer();
		assertPlays(game, player.playKeyboardSound(60, 0.8f), "standard_37.ogg", 1);
		// Note 62 plays at 1 / 2^(1/12), about 0.944, one semitone below the sample's own pitch.
		assertPlays(game, player.playKeyboardSound(62, 0.8f), "standard_40.ogg", 1 / Math.pow(2, 1 / 12.0));
		// Note 90 plays at 2^(7/12), about 1.498, seven semitones up.
		assertPlays(game, player.playKeyboardSound(90, 0.8f), "standard_60.ogg", Math.pow(2, 7 / 12.0));
		// Note 100 plays effect_72 raised five semitones, 2^(5/12), about 1.335.
		int stream = player.playKeyboardSound(100, 0.8f);
		assertPlays(game, stream, "effect_72.ogg", Math.pow(2, 5 / 12.0));
		int plays = DeviceSoundPool.PLAYED.size();
		// Notes 110 and 20 are out of range: both return 0 and add no play.
		assertEquals(0, player.playKeyboardSound(110, 0.8f));
		assertEquals(0, player.playKeyboardSound(20, 0.8f));
		assertEquals(plays, DeviceSoundPool.PLAYED.size());

		SoundEngine.stop(stream);
		assertEquals(List.of(stream), DeviceSoundPool.STOPPED);
		SoundEngine.changeVolume(true);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		SoundEngine.changeVolume(false);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
