/*
 * Records through the JNI helper from a fake microphone, then checks the WAV it writes. The file
 * must hold a 44-byte header for 16-bit stereo at 44.1 kHz, followed by exactly the bytes of the
 * raw file, with the tone continuing sample for sample across a pause and resume. The test then
 * checks the reported length, plays the take on the main looper until onPlayEnd, and clears both
 * files. A start without prepare reports onRecordFailed on the GL thread and writes no raw file.
 */
package com.eldetia.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.Looper;

import com.eldetia.jni.JniHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import testing.AppTestRunner;
import testing.Game;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class RecordManagerTest {

	/**
	 * The microphone: a 440 Hz tone on both channels, read at a 44.1 kHz pace. (Robolectric's own
	 * AudioRecord shadow gives a stereo minimum buffer that is not whole frames, which AudioRecord
	 * refuses.)
	 */
	@Implements(AudioRecord.class)
	public static class Microphone {
		/**
		 * Frames handed out so far; it keeps counting across reads, so each read continues the
		 * tone where the last one stopped.
		 */
		private long frame;

		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
			// A tenth of a second of 16-bit samples: at 44100 Hz with 2 channels that is 4410 * 2
			// * 2 = 17640 bytes, a whole number of 4-byte frames.
			return sampleRate / 10 * channels * 2;
		}

		@Implementation
		protected int native_start(int syncEvent, int sessionId) {
			return AudioRecord.SUCCESS;
		}

		@Implementation
		protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
			// Each 4-byte frame holds the same little-endian 16-bit sample for left and right; a
			// tail shorter than a frame is left untouched.
			for (int i = 0; i + 4 <= size; i += 4, frame++) {
				short s = sample(frame);
				data[offset + i] = data[offset + i + 2] = (byte) s;
				data[offset + i + 1] = data[offset + i + 3] = (byte) (s >> 8);
			}
			try {
				// Sleeps as long as the frames would take to arrive, e.g. 17640 bytes are 4410
				// frames, 100 ms.
				Thread.sleep(size / 4 * 1000L / 44100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	}

	private static short sample(long frame) {
		// A 440 Hz sine of amplitude 8000 at 44.1 kHz, so frame n of the file must equal
		// sample(n).
		return (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / 44100));
	}

	@Test
	@Config(shadows = Microphone.class)
	public void recordsAWavAndPlaysItBack() throws Exception {
		String path = Game.start().getFilesDir() + "/take";
		File raw = new File(path + ".raw");
		File wav = new File(path + ".wav");
		JniHelper.prepareRecord();
		JniHelper.startRecord(path);
		Thread.sleep(400);
		JniHelper.pauseRecord();
		// Pausing writes the WAV for what has been recorded so far: its size is the raw length
		// plus the 44-byte header.
		Wait.until("the WAV", () -> raw.length() > 0 && wav.length() == 44 + raw.length());
		long paused = raw.length();
		JniHelper.resumeRecord();
		Thread.sleep(300);
		JniHelper.stopRecord();
		int total = JniHelper.getTotalTime();

		// the take goes on after the resume in the same file, the tone unbroken
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int dataLength = bytes.limit() - 44;
		assertEquals(raw.length(), dataLength);
		// At least 0.2 s was added after the resume: 176400 bytes per second divided by 5 is 35280
		// bytes.
		assertTrue(dataLength - paused >= 176400 / 5);
		// Expected header: chunk size is data length plus 36, format 1 (PCM), 2 channels, 44100
		// Hz, 176400 bytes per second, 4-byte frames, 16 bits per sample.
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(dataLength + 36)
				.put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2).putInt(44100).putInt(176400)
				.putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(dataLength);
		assertArrayEquals(header.array(), Arrays.copyOf(bytes.array(), 44));
		// Comparing from frame 0 through the whole file shows that no frame was dropped or
		// repeated at the pause.
		for (int frame = 0; frame < dataLength / 4; frame++) {
			assertEquals(sample(frame), bytes.getShort(44 + 4 * frame));
			assertEquals(sample(frame), bytes.getShort(46 + 4 * frame));
		}

		// the length asked straight after the stop is the whole take's
		assertEquals(dataLength * 1000L / 176400, total);
		assertTrue(total >= 600);
		assertEquals(0, JniHelper.getCurTime());
		JniHelper.playRecord();
		// Advancing the main looper by half the take puts the playhead within 20 ms of the middle,
		// and the end callback has not come yet.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(total / 2));
		assertEquals(total / 2, JniHelper.getCurTime(), 20);
		assertNull(Game.find("onPlayEnd"));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(total));
		Game.await("onPlayEnd");

		JniHelper.clearRecordFile();
		assertFalse(raw.exists());
		assertFalse(wav.exists());
	}

	@Test
	public void startWithoutPrepareReportsFailureOnTheGlThread() {
		String path = Game.start().getFilesDir() + "/take2";
		JniHelper.startRecord(path);

		// The failure callback is checked for the thread it ran on, not only for having come.
		assertEquals("GLThread", Game.await("onRecordFailed").thread);
		assertFalse(new File(path + ".raw").exists());
	}
}
