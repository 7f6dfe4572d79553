package com.jalritec.pianolearn;

import com.jalritec.pianolearn.util.KeyBoardOption;
import com.jalritec.pianolearn.util.Player;

/**
 * State shared by the lesson program's screens and engine layers: the piano, scene and hand
 * modes, the piano screen that is showing, the market audio player and the lesson-server tokens.
 * The modes and the screen are static, so they can be read before any instance exists.
 */
public class MyApp {
	private static MyApp instance;

	private static PianoMode pianoMode = PianoMode.learn;
	private static SceneMode sceneMode = SceneMode.lesson;
	private static HandMode handMode = HandMode.hole;
	private static PianoActivity context;

	/** Plays market song previews; one player so only one preview sounds at a time. */
	public Player player = new Player();

	/** Sent as "User-VerifyCode" when set; the lesson server hands out none, so it stays null. */
	private String accsess_token_local;
	/** Sent as "User-Code" beside the token above. */
	private String access_token_code;

	private MyApp() {
	}

	public static synchronized MyApp getInstance() {
		if (instance == null) {
			instance = new MyApp();
		}
		return instance;
	}

	public static PianoMode getPianoMode() {
		return pianoMode;
	}

	public static void setPianoMode(PianoMode mode) {
		pianoMode = mode;
	}

	public static SceneMode getSceneMode() {
		return sceneMode;
	}

	public static void setSceneMode(SceneMode mode) {
		sceneMode = mode;
	}

	public static HandMode getHandMode() {
		return handMode;
	}

	public static void setHandMode(HandMode mode) {
		handMode = mode;
	}

	/** The piano screen now showing. */
	public static PianoActivity getContext() {
		return context;
	}

	public static void setContext(PianoActivity activity) {
		context = activity;
	}

	/** True once the splash has queued the samples of all 88 piano keys. */
	public static boolean isReadOver() {
		return Loading.soundsMap != null
				&& Loading.soundsMap.size() >= KeyBoardOption.NUM_KEYS_MAX;
	}

	public String getAccsess_token_local() {
		return accsess_token_local;
	}

	public String getAccess_token_code() {
		return access_token_code;
	}
}
