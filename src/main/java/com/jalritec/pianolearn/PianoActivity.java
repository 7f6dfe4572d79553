/*
 * Runs the piano-learning screen: an OpenGL surface driven by the WiEngine Director, with an
 * Android keyboard view and a timed banner ad layered over it. When the surface first reports a
 * size that matches the requested orientation, initMscene builds the engine scene (control bar,
 * engine keyboard, login and lesson layers) on the GL thread. Lesson picks, song picks and market
 * results then reach changeMidi, either through changFile or through onActivityResult and
 * reCreate. changeMidi builds a Piano from the MIDI bytes in the MidiDataID, MidiTitleID and
 * MidiPromID extras and swaps in a new StaffNotesLayer. Results of a play are turned into points
 * through ScoreKeeper, and each callback refreshes the control bar. Engine-node changes are posted
 * with runOnGLThread, while activity launches and most dialogs go through runOnUiThread.
 */
package com.jalritec.pianolearn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.feeltraining.app.Size;
import com.jalritec.feeltraining.app.Utils;
import com.jalritec.pianolearn.db.AddKeeper;
import com.jalritec.pianolearn.db.ScoreKeeper;
import com.jalritec.pianolearn.db.ShareContent;
import com.jalritec.pianolearn.db.ShareKeys;
import com.jalritec.pianolearn.db.UserInfoKeeper;
import com.jalritec.pianolearn.db.VipKeepor;
import com.jalritec.pianolearn.gui.ControlLayer;
import com.jalritec.pianolearn.gui.ControlListener;
import com.jalritec.pianolearn.gui.LessonChooseAble;
import com.jalritec.pianolearn.gui.LessonLayer;
import com.jalritec.pianolearn.gui.LoadingScene;
import com.jalritec.pianolearn.gui.LoginLayer;
import com.jalritec.pianolearn.gui.OnSqlChangedListener;
import com.jalritec.pianolearn.gui.PianoKeyboard;
import com.jalritec.pianolearn.gui.PianoKeyboard_WY;
import com.jalritec.pianolearn.gui.PianoLesson;
import com.jalritec.pianolearn.gui.PlayerListener;
import com.jalritec.pianolearn.gui.StaffNotesLayer;
import com.jalritec.pianolearn.market.MarketActivity;
import com.jalritec.pianolearn.market.VipActivity;
import com.jalritec.pianolearn.midi.MidiNote;
import com.jalritec.pianolearn.midi.NoteDuration;
import com.jalritec.pianolearn.note.NotePicker;
import com.jalritec.pianolearn.util.KeyBoardOption;
import com.jalritec.pianolearn.util.MyStyle;
import com.jalritec.pianolearn.widget.Dot;
import com.telvovo.pushdialog.AdsLayout;
import com.telvovo.pushdialog.PushDialog;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.keep.AccessTokenKeeper;
import com.weibo.sdk.android.net.RequestListener;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Scene;
import com.wiyun.engine.opengl.TextureManager;
import com.wiyun.engine.opengl.WYGLSurfaceView;
import com.wiyun.engine.sound.AudioManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as the single listener for the Director lifecycle, the control bar, lesson choice,
 * lesson-database changes, view clicks and playback results, so every engine or GUI callback lands
 * here.
 */
public class PianoActivity extends Activity implements
		Director.IDirectorLifecycleListener, ControlListener, LessonChooseAble,
		OnSqlChangedListener, View.OnClickListener, PlayerListener {
	public PianoKeyboard pianoKeyboard;
	/**
	 * Current song player; stays null until changeMidi runs, so callers that stop or resume it
	 * check for null first.
	 */
	public Piano piano;
	/**
	 * Engine-side keyboard; created only in initMscene, so anything that touches it before the
	 * surface is ready would fail.
	 */
	public PianoKeyboard_WY pianoKeyboard_WY;
	public LessonLayer lessonLayer;
	/**
	 * Staff layer for the current song; changeMidi and chooseLesson remove it from the blackboard
	 * before a new one is added.
	 */
	public StaffNotesLayer noteLayer;
	public PianoLesson lesson;
	private RelativeLayout boadLayout;
	private LinearLayout layout;
	private ProgressBar progress;
	protected WYGLSurfaceView mGLView;
	private ControlLayer controlBar;
	/**
	 * Set by initMscene so that onSurfaceChanged builds the scene once, however many surface
	 * changes follow.
	 */
	private boolean mStarted;
	private Scene mScene;
	private boolean needChange;
	private String lastkeyWord;
	/**
	 * Set to true by reCreate when it configures the keyboard from an intent's MIDI data, and
	 * saved by onSaveInstanceState.
	 */
	private boolean keyModify;
	private NotePicker notePicker;
	private LoginLayer loginLayer;
	private AdsLayout mAdLayout;
	private Button share, more;
	private AdView mAdView;
	private boolean mEnableAdShow;
	/**
	 * Set in onDestroy; the repeating ad runnable checks it and stops rescheduling itself.
	 */
	private boolean mDestroyed;
	/**
	 * Last intent given to changeMidi; rePlay reloads the song from it.
	 */
	private Intent curIntent;
	/**
	 * Upper bound on simultaneous streams for a pool that initSoundPool creates itself.
	 */
	static final int MAX_SOUNDSTREAMS = 5;
	static HashMap<Integer, Integer> soundsMap;
	/**
	 * Extra keys for the MIDI bytes, the title and the prompt text that changeMidi reads from an
	 * intent.
	 */
	public static final String MidiTitleID = "MidiTitleID";
	public static final String MidiDataID = "MidiDataID";
	public static final String MidiPromID = "MidiPromID";
	static {
		// Native engine libraries must be loaded before any WiEngine class is used, so this runs
		// at class initialisation.
		System.loadLibrary("wiskia");
		System.loadLibrary("xml2");
		System.loadLibrary("wiengine");
		System.loadLibrary("wiengine_binding");
		System.loadLibrary("wisound");
		// The pool and the sound map are shared with Loading; initSoundPool builds its own only
		// when Loading left the pool null.
		pool = Loading.pool;
		soundsMap = Loading.soundsMap;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Because this always writes a key, a recreated activity gets a non-empty bundle, and
		// create then skips re-reading the keyboard type from preferences.
		outState.putBoolean("killed", keyModify);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while a lesson plays, since no touch may occur for long stretches.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 再次恢复的时候，不恢复上一次的状态
		piano = null;
		lesson = null;
		pianoKeyboard = null;
		lessonLayer = null;
		// Starting in lesson mode makes initMscene show the lesson list rather than hide it.
		MyApp.setSceneMode(SceneMode.lesson);
		AppHelper.setFullScreen(this);
		MyApp.setContext(this);
		AppHelper.initAppInfo(this);
		MyStyle.init(PianoActivity.this);

		// Registered so that MyApplication.exit, called from the back-key confirmation, can close
		// this activity.
		MyApplication.getInstance().addActivity(this);
		// create must run before addLayer: createView builds mGLView, and addLayer attaches a
		// touch listener to it.
		create(savedInstanceState);
		AddKeeper.addClick(this);

		addLayer();
		Log.d("life", "create");
	}

	static SoundPool pool;

	/**
	 * Builds the banner inside an AdsLayout and drives it with one handler. The first run of the
	 * runnable is immediate and then repeats every 5000 ms, showing the banner while no finger is
	 * down and ads are not paid. Message 1 attaches the layout to the content view after 7000 ms.
	 */
	private void addLayer() {
		boolean showAds = true;
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		mAdView.loadAd(new AdRequest());
		if (showAds) {
			Context context = getApplicationContext();
			mAdLayout = new AdsLayout(context, GradientDrawable.Orientation.TOP_BOTTOM);
			if (mAdView != null) {
				mAdLayout.addView(mAdView);
			}
			// Returning false leaves the touch event to the GL view; the listener only records
			// whether a finger is down and hides the banner on press.
			mGLView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mEnableAdShow = false;
						mAdLayout.disappear(false);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						mEnableAdShow = true;
						break;
					}
					return false;
				}
			});
			// Message 1 adds the ad layout above the existing content, full width and wrapping its
			// height.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case 1:
						ViewGroup.LayoutParams lp_ad = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						addContentView(mAdLayout, lp_ad);
						break;
					}
				}
			};
			// Reschedules itself before checking, so it keeps ticking while ads are paid, and it
			// only stops once mDestroyed is set.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (mDestroyed) {
						return;
					}
					handler.postDelayed(this, 5000);
					if (mEnableAdShow && !VipKeepor.isAdsPaid(PianoActivity.this)) {
						mAdLayout.show(false);
					}
				}
			};

			handler.postDelayed(runnable, 0);
			handler.sendEmptyMessageDelayed(1, 7000);
		}
	}

	/**
	 * Creates the lesson model and, on a fresh start only, sets the keyboard layout from the
	 * "type" preference before the views are built.
	 */
	private void create(Bundle savedInstanceState) {
		lesson = new PianoLesson(this);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {
			// With no stored value the default 4 is used, so KeyBoardOption.init(4) runs on a
			// first launch.
			int keys_num = settings.getInt("type", 4);
			KeyBoardOption.init(keys_num);
		}
		createView();
		Director.getInstance().setDisplayFPS(false);
	}

	interface KeyBoardConfig {
		void onConfiged();
	}

	/**
	 * Rebuilds the lesson model and, when an intent is given, configures KeyBoardOption from its
	 * MIDI bytes and title. It then clears the engine keyboard and calls the callback, which
	 * onActivityResult uses to load the song afterwards.
	 */
	private void reCreate(Intent intent, KeyBoardConfig config) {

		lesson = new PianoLesson(this);
		needChange = true;
		PreferenceManager.getDefaultSharedPreferences(this);
		if (intent != null) {
			byte[] data = intent.getByteArrayExtra("MidiDataID");
			String filename = intent.getStringExtra("MidiTitleID");
			KeyBoardOption.init(new DrawFile(data, filename), null);
			KeyBoardOption.autoAddTone(8);
			keyModify = true;
		}
		pianoKeyboard_WY.clearKey();
		if (config != null) {
			config.onConfiged();
		}
	}

	/**
	 * Creates the shared pool only when none exists, registers the listener, and preloads one raw
	 * effect per key.
	 */
	private void initSoundPool(
			android.media.SoundPool.OnLoadCompleteListener listener) {
		if (pool == null) {
			pool = new SoundPool(MAX_SOUNDSTREAMS, android.media.AudioManager.STREAM_MUSIC, 0);
			if (listener != null) {
				pool.setOnLoadCompleteListener(listener);
			}
			soundsMap = new HashMap<Integer, Integer>();
			// The loop runs i from 24 to 111, mapping to resources piano_1 through piano_88; for
			// example, i = 24 gives piano_1 and i = 111 gives piano_88.
			for (int i = 24; i < 112; i++) {
				AudioManager.preloadEffect(getResources().getIdentifier(
						"piano_" + (i - 24 + 1),
						"raw", getPackageName()));
			}
		}
	}

	/**
	 * Delegates to Loading; any exception is printed and swallowed, so a failed sound never
	 * interrupts the caller.
	 */
	public void playSound(int id) {
		try {
			Loading.playSound(id);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * The GL view becomes the content view and boadLayout is added on top, full screen, so the
	 * Android keyboard view draws over the engine surface.
	 */
	void createView() {
		layout = new LinearLayout(getApplicationContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		boadLayout = new RelativeLayout(getApplicationContext());
		mGLView = new WYGLSurfaceView(this, false);
		// Registers for Director callbacks such as onSurfaceChanged, which builds the scene.
		Director.getInstance().addLifecycleListener(this);
		RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mGLView.setId(90);
		mGLView.setLayoutParams(lpView);
		setContentView(mGLView);
		addContentView(boadLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		createKeyBoard();
	}

	private void createKeyBoard() {
		initVitualKeyboard();
	}

	/**
	 * Removes any previous keyboard view first, so repeated calls leave exactly one keyboard in
	 * boadLayout, aligned to the bottom.
	 */
	private void initVitualKeyboard() {
		if (pianoKeyboard != null) {
			boadLayout.removeView(pianoKeyboard);
		}
		pianoKeyboard = new PianoKeyboard(getApplicationContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		pianoKeyboard.setLayoutParams(lp);
		boadLayout.addView(pianoKeyboard);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("life", "oriation");
	}

	/**
	 * The settings action currently opens the sign-up screen.
	 */
	private void changeSettings() {
		startSineUp();
	}

	// 登陆svr
	@Override
	public void startLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_down_in, R.anim.hold);
	}

	// 注册svr
	@Override
	public void startSineUp() {
		Intent intent = new Intent(this, SinupActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_down_in, R.anim.hold);
	}

	/**
	 * Uses request code 1000, the same code chooseSong uses, so onActivityResult loads a song from
	 * either screen the same way.
	 */
	private void startMarket() {
		Intent intent = new Intent(this, MarketActivity.class);
		startActivityForResult(intent, 1000);
		overridePendingTransition(R.anim.push_down_in, R.anim.hold);
	}

	private void showHelp() {
	}

	/**
	 * Created for each activity result; the GL runnable in changeMidi dismisses it and sets it
	 * back to null.
	 */
	ProgressDialog dialog;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppHelper.initAppInfo(this);
		dialog = new ProgressDialog(this);
		if (resultCode == Activity.RESULT_OK && requestCode == 1000
				&& data != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.show();
					if (piano != null) {
						piano.stop();
					}
				}
			});
			reCreate(data, new KeyBoardConfig() {
				@Override
				public void onConfiged() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.show();
							changeMidi(data);
						}
					});
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Director.getInstance().resume();
		MobclickAgent.onResume(this);
		// A return of 1 grants a random bonus in [5000, 15000). The dialog shows the float, while
		// the stored score is truncated: 12345.67 is shown, but 12345 is stored. The bonus's answer
		// brings the synced score, so the sync runs only on other starts: beside the bonus, the
		// answer that came last could hold the score from before it.
		if (AddKeeper.clear(this) == 1) {
			final float score = (float)(5000+Math.random()*10000);
			ScoreKeeper.addUserScore(this, (long) score, new ScoreKeeper.CallBack() {
				@Override
				public void onFinally() {
					if (controlBar != null) {
						controlBar.freshScore();
					}
					new AlertDialog.Builder(PianoActivity.this).setTitle(
							R.string.piano_text_goodluck).setMessage(
							getString(R.string.piano_text_goodluck_message,
									score)).show();
				}
			});
			VipKeepor.synAllPaid(this);
		} else {
			// The score sync callback only refreshes the control bar, and only once the scene
			// exists.
			ScoreKeeper.synScore(this, new ScoreKeeper.CallBack() {
				@Override
				public void onFinally() {
					if (controlBar != null) {
						controlBar.freshScore();
					}
				}

			});
		}
		// Paid status is re-synced whenever ads or VIP are still unpaid, so a purchase made
		// elsewhere shows up on return.
		if (!VipKeepor.isAdsPaid(this) || !VipKeepor.isVipPaid(this)) {
			VipKeepor.synAllPaid(this);
		}
		AddKeeper.addClick(this);
		// The login layer is shown only when a user mac is stored.
		if (loginLayer != null) {
			loginLayer.setVisible(UserInfoKeeper.getUserMac(this) == null ? false
					: true);
		}
		// Hides the banner for users who paid for no ads; the runnable in addLayer skips showing
		// it as well.
		if (VipKeepor.isAdsPaid(this)) {
			mAdLayout.setVisibility(View.GONE);
		} else {
			mAdLayout.setVisibility(View.VISIBLE);
		}
		AppHelper.initAppInfo(this);
	}

	@Override
	protected void onPause() {
		// Pauses the engine loop while the activity is off screen; onResume resumes it.
		MobclickAgent.onPause(this);
		Director.getInstance().pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Set before the Director ends, so the ad runnable's next tick returns without
		// rescheduling.
		mDestroyed = true;
		Director.getInstance().end();
		super.onDestroy();
	}

	@Override
	public void onDirectorEnded() {

	}

	@Override
	public void onDirectorPaused() {

	}

	@Override
	public void onDirectorResumed() {

	}

	@Override
	public void onDirectorScreenCaptured(String filePath) {

	}

	/**
	 * Builds the scene only once, and only when the surface matches the requested orientation. For
	 * example, with landscape requested, a first 480x800 callback is skipped and a later 800x480
	 * one proceeds. The window size is taken from display metrics, minus the action bar height on
	 * Honeycomb and later, and is stored before initMscene runs on the GL thread.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onSurfaceChanged(int width, int height) {
		boolean lanscape = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		if (!mStarted && (lanscape && width >= height || !lanscape
				&& height >= width)) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			screenHeight -= (Utils.hasHoneycomb() && getActionBar() != null) ? getActionBar()
					.getHeight() : 0;
			AppHelper.winSizepx = new Size(screenWidth, screenHeight);
			Director.getInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					initMscene();
				}
			});
		}
		Log.d("life", "WYOriation");
	}

	/**
	 * Runs on the GL thread and builds the node tree: a LoadingScene holding the control bar and
	 * the engine keyboard, the login layer as a child of the keyboard, and the lesson layer on the
	 * keyboard's blackboard.
	 */
	void initMscene() {
		mStarted = true;
		needChange = false;
		controlBar = new ControlLayer(this);
		loginLayer = new LoginLayer(this);
		pianoKeyboard_WY = new PianoKeyboard_WY(this);
		mScene = new LoadingScene(controlBar, pianoKeyboard_WY);
		pianoKeyboard_WY.addChild(loginLayer);
		if (loginLayer != null) {
			// The login layer and the keyboard prompt have opposite visibility: the layer shows
			// only when a user mac is stored, and the prompt only when none is.
			loginLayer.setVisible(UserInfoKeeper.getUserMac(this) != null);
		}
		pianoKeyboard_WY.getPrompt().setVisible(
				UserInfoKeeper.getUserMac(this) == null);
		Log.d("lessonlayer", "start");
		lessonLayer = new LessonLayer(pianoKeyboard_WY.getBlackBoard(), this);
		Log.d("lessonlayer", "structed");
		pianoKeyboard_WY.getBlackBoard().addChild(lessonLayer, true);
		Log.d("lessonlayer", "added");

		// Play mode hides the lesson list; every other scene mode shows it.
		if (MyApp.getSceneMode() == SceneMode.play) {
			lessonLayer.setVisible(false);
		} else {
			lessonLayer.setVisible(true);
		}

		Director.getInstance().runWithScene(mScene);
	}

	/**
	 * Builds the Piano on the calling thread and remembers the intent for rePlay. On the GL thread
	 * it then wires the player listener, builds a NotePicker, replaces the staff layer, hides the
	 * lesson list, tells the control bar a song was chosen, sets the prompts and dismisses the
	 * progress dialog.
	 */
	public void changeMidi(final Intent intent) {
		pianoKeyboard_WY.sysOption();
		curIntent = intent;

		byte[] data = intent.getByteArrayExtra("MidiDataID");
		final String title = intent.getStringExtra("MidiTitleID");
		final String prom = intent.getStringExtra("MidiPromID");
		piano = new Piano(data, title);
		Director.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				piano.setPlayerListener(PianoActivity.this);
				Log.d("thePiano", piano.toString());
				notePicker = new NotePicker(piano);
				notePicker.setNotes(piano.getNotes());
				if (noteLayer != null) {
					pianoKeyboard_WY.getBlackBoard().removeChild(noteLayer,
							true);
				}
				noteLayer = new StaffNotesLayer(notePicker,
						pianoKeyboard_WY.getBlackBoard(), PianoActivity.this);
				pianoKeyboard_WY.getBlackBoard().addChild(noteLayer, true);
				if (lessonLayer != null) {
					lessonLayer.setVisible(false);
				}
				if (controlBar != null) {
					controlBar.OnSongChoosed();
				}
				pianoKeyboard_WY.getPrompt().setText(piano.getFileName());
				if (prom != null) {
					noteLayer.getPrompt().setText((prom));
				}
				// A lesson file with one track and one note gets a hint built from the first
				// note's duration, the hand and the note name. Track number 1 selects the
				// right-hand text; any other number selects the left-hand text.
				if (MyApp.getInstance().getSceneMode() == SceneMode.lesson
						&& piano.getTracks() != null
						&& piano.getTracks().size() == 1
						&& piano.getNotes() != null
						&& piano.getNotes().size() == 1) {
					noteLayer
							.getPrompt()
							.setText(
									getString(
											R.string.piano_blackboard_warn,
											NoteDuration.getPromt(piano.getFirstNoteDuration()),
											piano.getTracks().get(0)
													.trackNumber() == 1 ? getString(R.string.piano_blackboard_righhand)
													: getString(R.string.piano_blackboard_lefthand),
											MidiNote.getNotenNameWithChapter(piano
													.getNotes().get(0).tone)));
				}
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		});
	}

	/**
	 * Does nothing for a null file; otherwise it shows progress and loads the bytes through the
	 * file's callback. Data is accepted only if it is longer than 6 bytes and starts with the MIDI
	 * header. A 4-byte file fails the length test, and 10 bytes starting with "RIFF" fail the
	 * header test; both end in the error dialog.
	 */
	public void changFile(final FileUri file) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (file != null) {
					AppHelper.showProgress("");
					file.getData(new FileUri.callBack() {
						@Override
						public void onLoad(byte[] data) {
							if (data != null && data.length > 6
									&& hasMidiHeader(data)) {
								// The intent is never started; it only carries the extras in the
								// shape changeMidi reads.
								Intent intent = new Intent(PianoActivity.this,
										PianoActivity.class);
								intent.putExtra("MidiDataID", data);
								intent.putExtra("MidiTitleID", file.toString());
								intent.putExtra("MidiPromID", file.promt);
								changeMidi(intent);
								AppHelper.stopProgress();
							} else {
								AppHelper.stopProgress();
								showErrorDialog("Error: Unable to open song: "
										+ file.toString());
							}
						}
					});
				}
			}
		});
	}

	@Override
	public void onSurfaceCreated() {

	}

	@Override
	public void onSurfaceDestroyed() {

	}

	@Override
	public void next() {
		// Moving to the next lesson file always returns to learn mode.
		MyApp.getInstance().setPianoMode(PianoMode.learn);
		FileUri file = lesson.getNextFile();
		changFile(file);
	}

	@Override
	public void play() {
		// Keys are cleared only when switching into show mode from another mode, so a repeated
		// play does not wipe the current state.
		if (MyApp.getPianoMode() != PianoMode.show) {
			pianoKeyboard_WY.clearKey();
		}
		MyApp.getInstance().setPianoMode(PianoMode.show);
		pianoKeyboard_WY.sysOption();
		piano.resume();
	}

	/**
	 * Runs on the GL thread: it resets the prompt to the fixed title, stops playback, removes the
	 * staff layer, shows the lesson list and clears the keys.
	 */
	@Override
	public void chooseLesson() {
		Director.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				pianoKeyboard_WY.getPrompt().setText("钢琴教练");

				if (piano != null) {
					piano.stop();
				}
				if (noteLayer != null) {
					pianoKeyboard_WY.getBlackBoard().removeChild(noteLayer,
							true);
				}
				if (lessonLayer != null) {
					lessonLayer.setVisible(true);
				}
				pianoKeyboard_WY.clearKey();
			}
		});

	}

	@Override
	public void vip() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VipActivity.launch(PianoActivity.this);
			}
		});
	}

	@Override
	public void chooseSong() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(PianoActivity.this, ChooseSongActivity.class);
				// Request code 1000 routes the picked song through onActivityResult, the same path
				// the market uses.
				startActivityForResult(intent, 1000);
				overridePendingTransition(R.anim.push_down_in, R.anim.hold);
			}
		});
	}

	@Override
	public void market() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				startMarket();
			}
		});
	}

	@Override
	public void gift() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				share();
			}
		});

	}

	@Override
	public void onChoosed(long lessonId) {
		// Resets the keyboard options for lessons and forces learn mode in the lesson scene before
		// the lesson is initialised. The lesson id is narrowed to int, and the lesson's current
		// file is then loaded through changFile.
		KeyBoardOption.initLesson();
		MyApp.getInstance().setPianoMode(PianoMode.learn);
		MyApp.getInstance().setSceneMode(SceneMode.lesson);
		controlBar.onChoosed(lessonId);
		lesson.init((int) lessonId);
		FileUri file = lesson.getCurrentFile();
		changFile(file);
	}

	/**
	 * Decodes the first four bytes as ASCII and compares them with "MThd", the standard MIDI file
	 * header chunk id. The caller checks that the data is longer than 6 bytes, so this range
	 * exists. An encoding failure counts as no header.
	 */
	boolean hasMidiHeader(byte[] data) {
		boolean rc = true;
		try {
			String headertext = new String(data, 0, 4, "US-ASCII");
			if (!headertext.equals("MThd")) {
				rc = false;
			}
		} catch (UnsupportedEncodingException e) {
			rc = false;
		}
		return rc;
	}

	/**
	 * The dialog cannot be cancelled, so it closes only through its OK button.
	 */
	void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Rebuilds the lesson model and the lesson list after the lesson data changes. The old layer
	 * is removed first, so the blackboard holds a single list.
	 */
	@Override
	public void onSqlChanged() {
		lesson = new PianoLesson(this);
		pianoKeyboard_WY.getBlackBoard().removeChild(lessonLayer, true);
		lessonLayer = new LessonLayer(pianoKeyboard_WY.getBlackBoard(), this);
		pianoKeyboard_WY.getBlackBoard().addChild(lessonLayer, true);
	}

	@Override
	public void onsetting() {
		changeSettings();
	}

	/**
	 * Starts Sina Weibo OAuth authorization; the result reaches AuthDialogListener.
	 */
	public void getSinaAccess() {
		Weibo weibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY",
				"http://www.sina.com");
		weibo.authorize(this, new AuthDialogListener());
	}

	/**
	 * On success it builds a token from the returned bundle and stores it only if the session is
	 * valid. It then posts in either case. Errors and cancellation are ignored.
	 */
	class AuthDialogListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			ShareKeys.accessToken = new Oauth2AccessToken(token, expires_in);

			if (ShareKeys.accessToken.isSessionValid()) {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss");
				String date = sdf.format(new Date(ShareKeys.accessToken
						.getExpiresTime()));
				AccessTokenKeeper.keepAccessToken(PianoActivity.this,
						ShareKeys.accessToken);
			}
			post(ShareKeys.accessToken);
		}

		@Override
		public void onError(WeiboDialogError e) {
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
		}
	}

	/**
	 * Uploads a random share text with a picture from the app's server through the Weibo statuses
	 * API. Every callback is moved to the UI thread before a dialog is built. Success marks
	 * "shared" in this activity's preferences, adds 5000 points and shows the success message.
	 */
	protected void post(Oauth2AccessToken oauth) {
		StatusesAPI api = new StatusesAPI(oauth);
		String URL_PIC = com.jalritec.config.ServerSettings.url("/share/upload/1360000418.png");
		api.uploadUrlText(ShareContent.getRandom(), URL_PIC, null, null,
				new RequestListener() {

					@Override
					public void onIOException(final IOException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(PianoActivity.this)
										.setMessage(e.getMessage())
										.setPositiveButton("确定", null).show();
							}
						});
					}

					@Override
					public void onError(final WeiboException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(PianoActivity.this)
										.setMessage(e.getMessage())
										.setPositiveButton("确定", null).show();
							}
						});
					}

					@Override
					public void onComplete(String arg0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getPreferences(MODE_PRIVATE).edit().putBoolean("shared", true).commit();
								ScoreKeeper.addUserScore(PianoActivity.this,
										5000L, new ScoreKeeper.CallBack() {
											@Override
											public void onFinally() {
												controlBar.freshScore();
											}
										});

								new AlertDialog.Builder(PianoActivity.this)
										.setMessage(
												getString(
														R.string.piano_share_dialog_success,
														5000L)).setPositiveButton(
												R.string.piano_text_ok, null)
										.show();
							}
						});
					}
				});
	}

	void share() {
		// The list has one item, so only index 0, the Weibo share, can be picked from this dialog.
		new AlertDialog.Builder(this)
				.setItems(new String[] { getString(R.string.piano_share_dialog, 5000L) },
						channelListenerSina).show();
	}

	private DialogInterface.OnClickListener channelListenerSina = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				// 新浪微博
				if (getPreferences(MODE_PRIVATE).getBoolean("shared", false)) {
					new AlertDialog.Builder(PianoActivity.this)
							.setMessage(
									getString(R.string.piano_share_dialog_shared))
							.show();
					return;
				}
				// A stored token that is missing or has no expiry time sends the user through
				// authorization first; otherwise the post goes out directly.
				Oauth2AccessToken accessToken = AccessTokenKeeper
						.readAccessToken(PianoActivity.this);
				if (accessToken == null
						|| accessToken.getToken() == ""
						|| accessToken.getExpiresTime() == 0) {
					getSinaAccess();
				} else {
					post(accessToken);
				}
				break;
			case 1:
				// 登陆
				startLogin();
				break;
			case 2:
				startSineUp();
				break;
			}
		}
	};
	private DialogInterface.OnClickListener channelListenerTecent = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * Skips the back-key override in dispatchKeyEvent and goes straight to the default dispatch.
	 */
	public boolean mydispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Message 0 shows a centred progress overlay, created once on first use and added over the
	 * content; any other message hides it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (progress == null) {
					progress = new ProgressBar(getApplicationContext());
					LinearLayout layout = new LinearLayout(
							getApplicationContext());
					layout.setGravity(Gravity.CENTER);
					layout.addView(progress);
					addContentView(layout, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT));
				}
				progress.setVisibility(View.VISIBLE);
				break;
			default:
				progress.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * Consumes the back key on press and asks for confirmation; all other keys go through default
	 * dispatch. On confirm, the progress overlay appears and the Director's thread releases
	 * effects, the sound pool, the scene and the textures before exiting the app. Exceptions from
	 * exit are swallowed.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			DialogInterface.OnClickListener listenr = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handler.sendEmptyMessage(0);
					Director.getInstance().runThread(new Runnable() {
						@Override
						public void run() {
							AudioManager.removeAllEffects();
							if (pool != null) {
								pool.release();
							}
							mScene.autoRelease(true);
							TextureManager.getInstance().removeAllTextures();
							try {
								MyApplication.getInstance().exit();
							} catch (Exception e) {

							}
						}
					});
				}
			};
			new AlertDialog.Builder(this).setTitle(R.string.piano_text_exit_promt)
					.setIcon(R.drawable.icon)
					.setMessage(R.string.piano_text_exit_message)
					.setPositiveButton(R.string.piano_text_exit, listenr)
					.setNegativeButton(R.string.piano_text_cancel, null).show();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void nextChapter() {
		next();
	}

	/**
	 * In show mode the user picks learn or practice (free) before the last song reloads; in other
	 * modes the song reloads at once in the current mode.
	 */
	@Override
	public void rePlay() {
		if (MyApp.getInstance().getPianoMode() == PianoMode.show) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(PianoActivity.this)
							.setTitle(R.string.piano_dlg_tips)
							.setIcon(R.drawable.icon)
							.setMessage(R.string.piano_dlg_model_choose)
							.setPositiveButton(R.string.piano_dlg_model_learn,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											MyApp.getInstance().setPianoMode(
													PianoMode.learn);
											changeMidi(curIntent);
										}
									})
							.setNegativeButton(
									R.string.piano_dlg_model_practice,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											MyApp.getInstance().setPianoMode(
													PianoMode.free);
											changeMidi(curIntent);
										}
									}).show();
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					changeMidi(curIntent);
				}
			});
		}
	}

	@Override
	public void onLessonFinish() {
		chooseLesson();
	}

	@Override
	public void onClick(View v) {
		// Matches views whose ids were set to these drawable resource values; the first opens the
		// push dialog and the second opens the share list.
		switch (v.getId()) {
		case R.drawable.bafen: {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PushDialog.showDialog(PianoActivity.this, null);
				}
			});
		}
			break;
		case R.drawable.bg: {
			share();
		}
			break;
		}
	}

	public void onMore() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PushDialog.showDialog(PianoActivity.this, null);
			}
		});
	}

	/**
	 * Points are delta times a mode factor: 1 in learn, 10 in free, 0 in show. For example, a
	 * delta of 37 gives 37 in learn, 370 in free and 0 in show.
	 */
	@Override
	public void onPlayComplete(final int delta) {
		float k;
		switch (MyApp.getPianoMode()) {
		case learn:
			k = 1.0f;
			break;
		case free:
			k = 10.0f;
			break;
		case show:
			k = 0.0f;
			break;
		default:
			k = 1.0f;
			break;
		}
		final int score = (int) (k * (float) delta);
		// The score is credited before any dialog, so the points count even if the dialog is
		// dismissed.
		ScoreKeeper.addUserScore(Director.getInstance().getContext(), score,
				new ScoreKeeper.CallBack() {
					@Override
					public void onFinally() {
						controlBar.freshScore();
					}
				});
		if (MyApp.getInstance().getSceneMode() == SceneMode.lesson) {
			// A stage's last file ends with its dialog, whose button moves on; other files move on
			// at once.
			if (lesson.isLastOne()) {
				new AlertDialog.Builder(this)
						.setTitle("")
						.setMessage(R.string.pinao_lesson_test_complete)
						.setPositiveButton(R.string.piano_text_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										onLessonFinish();
									}
								}).show();
			} else if (lesson.isPractiseStart()) {
				new AlertDialog.Builder(this)
						.setTitle("")
						.setMessage(R.string.piano_lesson_simple_complete)
						.setPositiveButton(R.string.piano_text_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										nextChapter();
									}
								}).show();
			} else if (lesson.isTestStart()) {
				new AlertDialog.Builder(this)
						.setTitle("")
						.setMessage(R.string.piano_lesson_practice_complete)
						.setPositiveButton(R.string.piano_text_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										nextChapter();
									}
								}).show();
			} else {
				nextChapter();
			}

		} else {
			// Outside the lesson scene the score is shown with a restart button. In the play scene
			// the button replays the song, and a negative score makes it only close the dialog:
			// for example, a delta of -5 in learn gives -5.
			new AlertDialog.Builder(this)
					.setTitle(R.string.piano_lesson_text_result)
					.setMessage(
							getString(R.string.piano_lesson_text_score, score))
					.setPositiveButton(R.string.piano_lesson_text_restart,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (score >= 0) {
										if (MyApp.getInstance().getSceneMode() == SceneMode.play) {
											rePlay();
										} else {
											if (!lesson.isLastOne()) {
												nextChapter();
											}
											if (MyApp.getInstance()
													.getPianoMode() == PianoMode.free
													&& lesson.isLastOne()) {
												onLessonFinish();
											} else {
												switch (MyApp.getInstance()
														.getPianoMode()) {
												case free:
												case learn:
													break;
												default:
													break;
												}
											}
										}
									}
								}
							}).show();
		}
	}

	@Override
	public void onTestComplete(float percent) {

	}

	/**
	 * OnOK button be clicked
	 */
	public void onOKButton(float score, Object obj) {
	}

	/**
	 * Refreshes the staff layer if a song is loaded; otherwise it does nothing.
	 */
	public void updateNolayer() {
		if (noteLayer != null) {
			noteLayer.update();
		}
	}

	/**
	 * Forwards a key shade to the engine keyboard and is ignored until initMscene has built it.
	 */
	public void shake(int notenumber, int shade) {
		if (pianoKeyboard_WY != null) {
			pianoKeyboard_WY.shadeKey(notenumber, shade);
		}
	}

	/**
	 * Records the dot drawn for a note in the current piano's map; with no song loaded the dot is
	 * not stored.
	 */
	public void putNoteDots(final Note n, final Dot dot) {
		if (piano != null) {
			piano.dots.put(n, dot);
		}
	}
}
