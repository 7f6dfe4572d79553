/*
 * Records microphone audio to a WAV file and plays it back. A writer thread appends 16-bit stereo
 * PCM at 44100 Hz to a ".raw" file; when that thread ends, it copies the raw data behind a 44-byte
 * WAV header into a ".wav" file, and MediaPlayer plays that file. The expected order is
 * prepareRecord, startRecord, any pauseRecord/resumeRecord pairs, then stopRecord, which also
 * prepares a player so durations can be read before playRecord and the playback controls. Recorder
 * failures are reported through NativeHelper.onRecordFailed on the GL thread. The constructor
 * registers the single instance that getInstance returns.
 */
package com.eldetia.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.eldetia.jni.NativeHelper;
import com.jalritec.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class RecordManager implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private static final String TAG = "RecordManager";
	/**
	 * Static and shared by all playback calls; stopRecord and playRecord each release the old
	 * player and create a new one.
	 */
	private static MediaPlayer mediaPlayer;
	/**
	 * Set by pausePlayRecord and cleared only by stopPlayRecord; resumePlayRecord starts the
	 * player only while it is set.
	 */
	private static boolean paused = false;

	private Cocos2dxActivity mActivity;
	// 音频获取源
	private int audioSource = MediaRecorder.AudioSource.MIC;
	// 设置音频采样率，44100是目前的标准，但是某些设备仍然支持22050，16000，11025
	private static int sampleRateInHz = 44100;
	// 设置音频的录制的声道CHANNEL_IN_STEREO为双声道，CHANNEL_IN_MONO为单声道
	private static int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
	// 音频数据格式:PCM 16位每个样本。保证设备支持。PCM 8位每个样本。不一定能得到设备支持。
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	// 缓冲区字节大小
	private int bufferSizeInBytes = 0;

	/**
	 * Set by startRecord from one base path: this is the raw capture file, NewAudioName is the WAV
	 * built from it, and both stay empty until then.
	 */
	private static String AudioName = "";
	private static String NewAudioName = "";
	/**
	 * Written by the caller's thread and read by the writer loop; volatile so the loop sees the
	 * clear made by pauseRecord.
	 */
	private volatile boolean isRecord = false;
	private AudioRecord audioRecord;
	private Thread recordThread = new Thread(); // not started: joining it returns at once

	private static RecordManager instance = null;

	/**
	 * Returns the most recently constructed RecordManager, or null if none exists yet.
	 */
	public static RecordManager getInstance() {
		return instance;
	}

	/**
	 * The WAV copy runs after the write loop ends, so each pause or stop rebuilds the .wav from
	 * all raw audio captured so far.
	 */
	class AudioRecordThread implements Runnable {
		@Override
		public void run() {

			writeDateTOFile();
			copyWaveFile(AudioName, NewAudioName);
		}
	}

	public RecordManager(Cocos2dxActivity activity) {
		mActivity = activity;
		instance = this;
	}

	private void creatAudioRecord() {

		// The smallest buffer for these settings; the same size is also used for each read and for
		// the copy buffer.
		bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
				channelConfig, audioFormat);
		// Any previous recorder is released before a new one is created, so repeated prepareRecord
		// calls don't leave an old instance holding the microphone.
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		audioRecord = new AudioRecord(audioSource, sampleRateInHz,
				channelConfig, audioFormat, bufferSizeInBytes);
	}

	public void prepareRecord() {
		
		creatAudioRecord();
	}

	public void startRecord(String filePath) {

		// Needs prepareRecord to have produced an initialized recorder; otherwise the reference is
		// cleared and native code gets onRecordFailed on the GL thread.
		if (audioRecord != null
				&& audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {

			AudioName = filePath + ".raw";
			NewAudioName = filePath + ".wav";
			Log.i("Record", "AudioName = " + AudioName);
			Log.i("Record", "NewAudioName = " + NewAudioName);

			audioRecord.startRecording();
			// The writer opens the raw file in append mode, so an old capture must be deleted
			// before resumeRecord starts the first writer.
			new File(AudioName).delete();
			resumeRecord();
		} else {
			audioRecord = null;
			
			Cocos2dxHelper.runOnGLThread(new Runnable()
			{
				@Override
				public void run() {
					NativeHelper.getInstance().onRecordFailed();
				}});
		}

	}

	/**
	 * Clearing isRecord ends the writer loop, and pauseRecord waits while that thread does the WAV
	 * copy. resumeRecord starts a new writer, which appends to the same .raw file.
	 */
	public void pauseRecord() {
		isRecord = false;
		try {
			recordThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void resumeRecord() {
		isRecord = true;
		// A finished Thread cannot be started again, so each resume creates a new one.
		recordThread = new Thread(new AudioRecordThread());
		recordThread.start();
	}

	public void stopRecord() {
		if (audioRecord != null) {
			System.out.println("stopRecord");
			// Waits for the writer first, so no read is still running on audioRecord when it is
			// stopped and released, and the .wav is complete before the player opens it.
			pauseRecord();
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;

			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			// Preparing the player on the WAV here lets getTotalTime and getCurTime report values
			// before playRecord is called.
			mediaPlayer = new MediaPlayer();
			try {
                Log.i("Record", "stopRecord = " + NewAudioName);
                File file = new File(NewAudioName);
                if (file.exists() == true) {
                	Log.i("Record", "Record exists, size = " + file.length());
                } else {
                	Log.i("Record", "Record not exists");
                }
				mediaPlayer.setDataSource(NewAudioName);
				mediaPlayer.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Returns the playback position in milliseconds, or 0 when no player exists.
	 */
	public int getCurTime() {

		int curTime = 0;
		if (mediaPlayer != null) {
			curTime = mediaPlayer.getCurrentPosition();
		}

		Log.i(" get curTime time = ", " " + curTime);

		return curTime;
	}

	public int getTotalTime() {

		int totalTime = 0;
		if (mediaPlayer != null) {
			totalTime = mediaPlayer.getDuration();
			Log.i(" get total time = ", " " + mediaPlayer.getDuration());
		}
		return totalTime;

	}

	/**
	 * Each call stops the old player if it is playing, releases it, and builds a new one.
	 */
	public void playRecord() {

		Log.i(TAG, "playRecord");
		// The old player is stopped before release; the new one gets the completion listener that
		// drives onPlayEnd.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);

		try {
			mediaPlayer.setDataSource(NewAudioName);
			// prepare is synchronous, so start can follow directly; if it throws, the method
			// returns without starting, leaving the new player unstarted.
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		mediaPlayer.start();
	}

	public void pausePlayRecord() {

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			paused = true;
		}
	}

	public void resumePlayRecord() {
		if (mediaPlayer != null && paused) {
			mediaPlayer.start();
		}
	}

	public void stopPlayRecord() {

		// Stop is allowed from playing or paused. A stopped MediaPlayer must be prepared again
		// before it can start, so replaying goes through playRecord, which builds a new player.
		if (mediaPlayer != null && (mediaPlayer.isPlaying() || paused)) {
			mediaPlayer.stop();
			paused = false;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The listener is removed before onPlayEnd is reported, so this player reports the end of
		// playback once.
		mediaPlayer.setOnCompletionListener(null);
		NativeHelper.getInstance().onPlayEnd();

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {

	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
		return false;
	}

	/**
	 * Runs on the recording thread. Appends the bytes of each read to the .raw file (startRecord
	 * deletes an old one) until isRecord clears or the recorder is dropped. A read returning
	 * ERROR_INVALID_OPERATION reports onRecordFailed and ends the loop.
	 */
	private void writeDateTOFile() {
		// One read's worth of bytes, sized by creatAudioRecord.
		byte[] audiodata = new byte[bufferSizeInBytes];
		FileOutputStream fos = null;
		try {
			File file = new File(AudioName);
			// Opened in append mode so audio from each resume extends the same file.
			fos = new FileOutputStream(file, true);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		while (isRecord && audioRecord != null) {
			int readsize = audioRecord.read(audiodata, 0, bufferSizeInBytes);
			
			if (AudioRecord.ERROR_INVALID_OPERATION != readsize) {
				try {
					// Error codes other than ERROR_INVALID_OPERATION and zero-length reads write
					// nothing, and the loop keeps going.
					if (readsize > 0) {
						fos.write(audiodata, 0, readsize);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				Cocos2dxHelper.runOnGLThread(new Runnable()
				{
					@Override
					public void run() {
						NativeHelper.getInstance().onRecordFailed();
					}});
				break;
			}
		}
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 这里得到可播放的音频文件
	private void copyWaveFile(String inFilename, String outFilename) {
		FileInputStream in = null;
		FileOutputStream out = null;
		long totalAudioLen = 0;
		// Derived from the settings: 16 bits × 44100 Hz × 2 channels / 8 = 176400 bytes per
		// second; channels is fixed at 2 to match CHANNEL_IN_STEREO.
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = sampleRateInHz;
		int channels = 2;
		long byteRate = 16 * sampleRateInHz * channels / 8;
		byte[] data = new byte[bufferSizeInBytes];
		try {

			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			// The whole raw file size becomes the data length, and the RIFF size adds 36 for the
			// rest of the header: one second of audio, 176400 bytes, gives 176436.
			totalAudioLen = in.getChannel().size();
			totalDataLen = totalAudioLen + 36;

			WriteWaveFileHeader(out, totalAudioLen, totalDataLen,
					longSampleRate, channels, byteRate);

			int size;
			while ((size = in.read(data)) != -1) {
				out.write(data, 0, size);
			}

			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing again in finally also covers streams left open when an exception skips the
			// closes in the try block.
			StreamUtil.closeQuietly(in);
			StreamUtil.closeQuietly(out);
		}
	}

	/**
	 * Writes the standard 44-byte PCM WAV header. Multi-byte fields are little-endian, low byte
	 * first: 44100 is 0xAC44, so bytes 24 to 27 are 0x44, 0xAC, 0, 0.
	 */
	private void WriteWaveFileHeader(FileOutputStream out, long totalAudioLen,
			long totalDataLen, long longSampleRate, int channels, long byteRate)
			throws IOException {
		byte[] header = new byte[44];
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (totalDataLen & 0xff);// 数据大小
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W';// WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		// FMT Chunk
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		// 数据大小
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		// 编码方式 1为PCM编码格式
		header[20] = 1; // format = 1
		header[21] = 0;
		// 通道数
		header[22] = (byte) channels;
		header[23] = 0;
		// 采样率，每个通道的播放速度
		header[24] = (byte) (longSampleRate & 0xff);
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		// 音频数据传送速率,采样率*通道数*采样深度/8
		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// 确定系统一次要处理多少个这样字节的数据，确定缓冲区，通道数*采样位数
		header[32] = (byte) (2 * 16 / 8);
		header[33] = 0;
		// 每个样本的数据位数
		header[34] = 16;
		header[35] = 0;
		// Data chunk
		header[36] = 'd';// data
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff);
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		out.write(header, 0, 44);
	}

	/**
	 * Deletes both the raw and the WAV file for the current base path; File.delete returns false
	 * for a missing file instead of throwing.
	 */
	public void clearRecordFile()
	{
		File file = new File(AudioName);
		file.delete();
		
		File file1 = new File(NewAudioName);
		file1.delete();
	}
	
	/**
	 * Reports onRecordPause to native code only while recording is active, then blocks the calling
	 * thread for 100 ms.
	 */
	public void onPause() {
		if (isRecord) {
			mActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					NativeHelper.getInstance().onRecordPause();
				}
			});
		}
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
