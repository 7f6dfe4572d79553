/*
 * Builds an on-screen piano keyboard layer with a background, key sprites laid out from the key
 * count and note offset in KeyBoardOption, a slider that pans the horizontally scaled key layer, a
 * blackboard, a GamePV node and a title label. The constructor copies the keyboard settings into
 * static fields and sizes the per-key arrays, then init() creates the nodes in a fixed order.
 * Callers light keys through shadeKey with a MIDI note number. When play or a test ends,
 * onAlertDialog records a mode-weighted score and shows a dialog whose button leads to onOKButton,
 * which replays, advances or finishes the lesson through the listener.
 */
package com.jalritec.pianolearn.gui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.MyApp;
import com.jalritec.pianolearn.PianoMode;
import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.SceneMode;
import com.jalritec.pianolearn.db.ScoreKeeper;
import com.jalritec.pianolearn.midi.MidiNote;
import com.jalritec.pianolearn.util.KeyBoardOption;
import com.jalritec.pianolearn.widget.BlackBoard;
import com.jalritec.pianolearn.widget.GamePV;
import com.wiyun.engine.actions.Action;
import com.wiyun.engine.actions.IntervalAction;
import com.wiyun.engine.actions.RepeatForever;
import com.wiyun.engine.actions.ScaleTo;
import com.wiyun.engine.actions.Sequence;
import com.wiyun.engine.actions.Shake;
import com.wiyun.engine.actions.TintTo;
import com.wiyun.engine.dialog.Dialog;
import com.wiyun.engine.dialog.DialogPopupTransition;
import com.wiyun.engine.nodes.Button;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Layer;
import com.wiyun.engine.nodes.NinePatchSprite;
import com.wiyun.engine.nodes.Slider;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYRect;
import com.wiyun.engine.types.WYSize;
import com.wiyun.engine.utils.ResolutionIndependent;
import com.wiyun.engine.utils.TargetSelector;

import java.util.HashMap;

public class PianoKeyboard_WY extends Layer 
	implements PlayerListener, Slider.ISliderCallback{
	private static final int MAX_SOUNDSTREAMS = 20;
	/**
	 * These statics are shared by every instance and are overwritten from KeyBoardOption in the
	 * constructor and in reDraw; contain() reads them without an instance.
	 */
	public  static int NUM_KEYS ; // NUMBER OF NOTES OUR PIANO SHOULD HAVE
	public  static int NUM_WHITE_KEYS ; // NUMBER OF WHITE NOTES
	public  static int KEY_NOTE_OFFSET ; // NOTE NUMBER OF THE FIRST KEY

	/**
	 * Static pixel sizes computed in setSprites; WhiteKeyHeight is also the y at which the slider,
	 * blackboard and GamePV sit.
	 */
	private static int WhiteKeyWidth, WhiteKeyHeight;
	private static int BlackKeyWidth, BlackKeyHeight;
	private static int borderLR, borderT;
	private int[] shade;
	/**
	 * Left x pixel of each key, indexed from the lowest note (0 = KEY_NOTE_OFFSET), filled by
	 * calcKeyPositions.
	 */
	private int[] keyPositions;
	private int[] shadedKeys;
	private boolean[] touchedNotes;

	private Texture2D texture2d_black;
	private Texture2D texture2d_white;
	private Texture2D texture2d_black_pressed;
	private Texture2D texture2d_white_pressed;
	private Texture2D texture2d_board;

	/**
	 * Set while a result dialog is open so a second call only records the score; cleared in
	 * onOKButton.
	 */
	private boolean alert;

	/**
	 * Child layer holding every key sprite, so scaling and panning move the keys but not the
	 * slider or other nodes.
	 */
	private Layer keyboard;

	private GamePV PV;
	private Texture2D texture2d_PV;

	private Label prompt;

	private BlackBoard blackBoard;

	private WYSize s;
	private Slider slider;

	private Sequence seq;
	private RepeatForever blinkForever;
	private RepeatForever shakeForever;

	@SuppressLint("UseSparseArrays")
	HashMap<Integer, MySprite> sprites;
	HashMap<Integer, MySprite> slidersprites;
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, PointF> touchPoints = new HashMap<Integer, PointF>();
	OnSqlChangedListener listener;

	public PianoKeyboard_WY(OnSqlChangedListener listener) {
		this.listener=listener;
		WhiteKeyWidth = 0;
		shade = new int[2];
		shade[0] = Color.rgb(0, 255, 0);
		shade[1] = Color.rgb(0, 0, 255);

		NUM_KEYS = KeyBoardOption.NUM_KEYS;
		NUM_WHITE_KEYS = KeyBoardOption.NUM_WHITE_KEYS;
		KEY_NOTE_OFFSET = KeyBoardOption.KEY_NOTE_OFFSET;

		keyPositions = new int[NUM_KEYS];
		shadedKeys = new int[NUM_KEYS];
		touchedNotes = new boolean[NUM_KEYS];

		init();
	}

	public GamePV getPV() {
		return PV;
	}

	public BlackBoard getBlackBoard() {
		return blackBoard;
	}

	public Label getPrompt() {
		return prompt;
	}

	public void reDraw() {
		WhiteKeyWidth = 0;
		shade = new int[2];
		shade[0] = Color.rgb(0, 255, 0);
		shade[1] = Color.rgb(0, 0, 255);

		NUM_KEYS = KeyBoardOption.NUM_KEYS;
		NUM_WHITE_KEYS = KeyBoardOption.NUM_WHITE_KEYS;
		KEY_NOTE_OFFSET = KeyBoardOption.KEY_NOTE_OFFSET;

		keyPositions = new int[NUM_KEYS];
		shadedKeys = new int[NUM_KEYS];
		touchedNotes = new boolean[NUM_KEYS];
		// Nulling the maps makes setSprites build fresh ones; setSprites also detaches the old key
		// layer.
		reMoveAllKey();
		// The node rebuild and sysOption are posted to the engine's GL thread instead of running
		// on the caller's thread.
		Director.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				setSprites();
				sysOption();
			}
		});
	}

	private void reMoveAllKey() {
		sprites = null;
		slidersprites = null;
	}

	/**
	 * Order matters: setSprites computes WhiteKeyHeight and loads the board and GamePV textures
	 * used by the following calls, and sysOption reads the slider, so it must come after
	 * setSlider.
	 */
	private void init() {
		setTouchEnabled(true);
		setBG();
		setSprites();
		setSlider();
		setBlackBoard();
		setPV();
		setScore();
		sysOption();
	}

	private void setSlider() {
		Sprite bg = Sprite.make(R.drawable.movebg);
		Sprite bar = Sprite.make(R.drawable.movebt);
		slider = Slider.make(null, Sprite.make(R.drawable.movebg0), bar);
		slider.setShowFullBar(true);
		slider.setAnchor(0.5f, 0.8f);
		slider.setPosition(getWidth() / 2, WhiteKeyHeight);
		slider.setCallback(this);
		AppHelper.scale2ios(slider);
		bg.setAnchor(0.5f, 0.8f);
		bg.setPosition(getWidth() / 2, WhiteKeyHeight);
		AppHelper.scale2ios(bg);
		// The track background is drawn 4% wider than the slider, one z level below it.
		bg.setScaleX(bg.getScaleX() * 1.04f);
		addChild(bg, 49);
		addChild(slider, 50);
	}

	private void setScore() {
		prompt = Label.make(Director.getInstance().getContext()
				.getString(R.string.app_name)
				+ "  ", 24, null, false, getWidth());
		prompt.setAnchorY(1f);
		prompt.setAnchorX(1f);
		// Anchored at its top-right corner, 20 px in from the right edge.
		prompt.setPosition(getWidth() - 20, getHeight());
		AppHelper.scale2ios(prompt);
		addChild(prompt);
	}

	private void setPV() {
		PV = new GamePV(texture2d_PV);
		PV.setAnchorY(0f);
		PV.setAnchorX(1f);
		PV.setPosition(getWidth(), WhiteKeyHeight);
		addChild(PV);
	}

	private void setBlackBoard() {
		blackBoard = new BlackBoard(texture2d_board);
		blackBoard.setAnchorY(0f);
		blackBoard.setPosition(getWidth() / 2f, WhiteKeyHeight);
		AppHelper.scale2ios(blackBoard);
		addChild(blackBoard);

	}

	private void setBG() {
		Sprite sprite = Sprite.make(R.drawable.bg);
		// Added at z order 0 with tag 10, behind everything else.
		addChild(sprite, 0, 10);
		sprite.autoRelease();
		sprite.setPosition(getWidth() / 2f, getHeight() / 2f);
		AppHelper.scale2Parent(sprite);
	}

	@SuppressLint("UseSparseArrays")
	private void setSprites() {
		if (keyboard != null)
			removeChild(keyboard, false);
		keyboard = Layer.make();
		keyboard.setPosition(0, 0);
		keyboard.setAnchor(0, 0);
		addChild(keyboard);

		s = Director.getInstance().getWindowSize();
		int screenwidth = (int) s.width;
		// Integer division, e.g. a 1280 px window with 52 white keys gives 24 px keys and 1248 px
		// used, leaving 16 px borders each side.
		WhiteKeyWidth = screenwidth / NUM_WHITE_KEYS;
		// in order to have 'symmetric' edges
		borderLR = (screenwidth - (WhiteKeyWidth * NUM_WHITE_KEYS)) / 2;
		borderT = 0;
		// White keys take 11/32 of the window height, e.g. 720 px gives 247; black keys are 2/3 as
		// wide and 5/9 as tall (137 px here).
		WhiteKeyHeight = (int) (s.height*1f*11/32);
		BlackKeyWidth = WhiteKeyWidth * 2 / 3;
		BlackKeyHeight = WhiteKeyHeight * 5 / 9;
		calcKeyPositions();// determining key positions in pixels
		if (sprites == null)
			sprites = new HashMap<Integer, MySprite>();// for keyboard
		if (slidersprites == null)
			slidersprites = new HashMap<Integer, MySprite>();// for slider
		texture2d_black = Texture2D.makePNG(R.drawable.blackkey);
		texture2d_white = Texture2D.makePNG(R.drawable.whitekey);
		texture2d_black_pressed = Texture2D.makePNG(R.drawable.blackkey2);
		texture2d_white_pressed = Texture2D.makePNG(R.drawable.whitekey2);
		texture2d_board = Texture2D.makePNG(R.drawable.blackbood);
		texture2d_PV = Texture2D.makePNG(R.drawable.people4);
		// Needs the key positions, sizes, textures and maps set just above.
		onDraw();// draw keys on screen
		// Tints from white to yellow-green and back, 0.2 s each; shadeKey runs copies of seq, and
		// prompt runs copies of shakeForever.
		IntervalAction action1 = TintTo.make(0.2f, 255, 255, 255, 186, 255, 0);// 黄绿
		IntervalAction action2 = TintTo.make(0.2f, 186, 255, 0, 255, 255, 255);// 绿白
		seq = Sequence.make(action1, action2);
		blinkForever = RepeatForever.make(seq);
		IntervalAction shake =  Shake.make(0.5f, 5);
		shakeForever=RepeatForever.make(shake);
	}

	private void calcKeyPositions() {
		// leftKey is the pitch class of the current key (0 = C), advanced and wrapped at 12 as the
		// loop walks up.
		int leftKey = KEY_NOTE_OFFSET % 12;
		int leftNWPos = 0;
		for (int curKey = 0; curKey < NUM_KEYS; curKey++) {
			double blackNoteOffset = 0;
			int whiteNoteExt = 0;
			// White keys advance the running x by one white width; black keys are shifted left of
			// the running x by a fraction of the black width so they straddle the boundary of the
			// two white keys around them.
			switch (leftKey) {
			case 0:
				whiteNoteExt = 1;
				break;
			case 1:
				blackNoteOffset = -0.6f * BlackKeyWidth;
				whiteNoteExt = 0;
				break;
			case 2:
				whiteNoteExt = 1;
				break;
			case 3:
				blackNoteOffset = -0.4f * BlackKeyWidth;
				whiteNoteExt = 0;
				break;
			case 4:
				whiteNoteExt = 1;
				break;
			case 5:
				whiteNoteExt = 1;
				break;
			case 6:
				blackNoteOffset = -0.6f * BlackKeyWidth;
				whiteNoteExt = 0;
				break;
			case 7:
				whiteNoteExt = 1;
				break;
			case 8:
				blackNoteOffset = -0.5f * BlackKeyWidth;
				whiteNoteExt = 0;
				break;
			case 9:
				whiteNoteExt = 1;
				break;
			case 10:
				blackNoteOffset = -0.4f * BlackKeyWidth;
				whiteNoteExt = 0;
				break;
			case 11:
				whiteNoteExt = 1;
				break;
			}
			// E.g. offset 21 (A), 24 px white, 16 px black: A at 0, A# at 24 + (int)(-6.4) = 18, B
			// at 24, C at 48.
			keyPositions[curKey] = leftNWPos + (int) blackNoteOffset;
			leftNWPos += WhiteKeyWidth * whiteNoteExt;
			leftKey++;
			if (leftKey >= 12)
				leftKey = 0;
		}
	}

	/**
	 * Creates the sprites for all keys.
	 */
	protected void onDraw() {
		int keyX;
		// loop to draw white keys
		for (int curKey = 0; curKey < NUM_KEYS; curKey++) {
			if ((keyPositions[curKey] % WhiteKeyWidth) == 0) {
				Log.d("drawnote", "black");
				keyX = keyPositions[curKey];
				MySprite sprite2=new MySprite(texture2d_white, texture2d_white_pressed,curKey<NUM_KEYS/2);
				keyboard.addChild(sprite2);
				sprite2.setAnchor(0, 0);
				sprite2.setPosition(keyX, 0);
				// The tag stores the key's x position, not its index.
				sprite2.setTag(keyX);
				sprite2.setLayble(MidiNote.getNotenNameWithChapter(KEY_NOTE_OFFSET + curKey));
				// Scales the texture to exactly one white key's pixel size.
				sprite2.setScale((float) WhiteKeyWidth
						/ (float) texture2d_white.getWidth(), (float) WhiteKeyHeight
						/ (float) texture2d_white.getHeight());
				sprites.put(curKey, sprite2);
			}
		}

		// loop to draw black keys
		for (int curKey = 0; curKey < NUM_KEYS; curKey++) {
			if ((keyPositions[curKey] % WhiteKeyWidth) != 0) {
				Log.d("drawnote", "white");
				keyX = keyPositions[curKey];
				MySprite sprite2=new MySprite( texture2d_black, texture2d_black_pressed,curKey<NUM_KEYS/2);
				keyboard.addChild(sprite2);
				sprite2.setAnchor(0, 0);
				// Raised so the black key's top edge lines up with the white keys' top edge.
				sprite2.setPosition(keyX, WhiteKeyHeight-BlackKeyHeight);
				sprite2.setTag(keyX);
				sprite2.setLayble(MidiNote.getNotenNameWithChapter(KEY_NOTE_OFFSET + curKey));
				sprite2.setScale((float) BlackKeyWidth
						/ (float) texture2d_black.getWidth(), (float) BlackKeyHeight
						/ (float) texture2d_black.getHeight());
				sprites.put(curKey, sprite2);
			}
		}

	}

	/**
	 * code to shade keys
	 */
	public boolean shadeKey(int notenumber, int shade) {
		// Shade codes: -1 presses and releases at once, 0 releases, 1 presses, 3 starts the prompt
		// effect, 2 and anything else run a copy of the blink sequence, so each sprite gets its
		// own action.
		int key = notenumber - KEY_NOTE_OFFSET;
		// Valid indices run 0 to sprites.size()-1; the method returns true for any in-range note,
		// even when no sprite is found.
		if (sprites != null && key >= 0 && key < sprites.size()) {
			MySprite sprite = sprites.get(key);
			if (sprite != null) {
				switch (shade) {
				case -1:
					sprite.PressBegan();
					sprite.PressEnd();
					break;
				case 0:
					sprite.PressEnd();
					break;
				case 1:
					sprite.PressBegan();
					break;	
				case 2:
					sprite.runAction(seq.copy());
					break;
				case 3:
					sprite.prompt();
					break;
				default:
					sprite.runAction(seq.copy());
					break;
				}

			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This function checks if the given note number is in range of the keys
	 * which are on display.
	 * 
	 * @param tone
	 *            note number of the key you want to check.
	 */
	public static boolean contain(int tone) {
		// E.g. offset 21 with 88 keys accepts notes 21 through 108.
		if (tone >= KEY_NOTE_OFFSET && tone < KEY_NOTE_OFFSET + NUM_KEYS) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onPlayComplete(int sorce) {
		onAlertDialog(sorce);
	}

	public void onAlertDialog(float successFlag) {
		// Base points per mode are learn 1, free 10, show 0, other modes 1, multiplied by
		// successFlag; free mode with 0.75 gives 7.5, which the long cast stores as 7.
		float score = 0;
		switch (MyApp.getInstance().getPianoMode()) {
		case learn:
			score += 1;
			break;
		case free:
			score += 10;
			break;
		case show:
			score = 0;
			break;
		default:
			score = 1;
			break;

		}
		score *= successFlag;
		// The score is stored before the alert check, so every call records a score even when a
		// dialog is already showing.
		ScoreKeeper.addUserScore(Director.getInstance().getContext(),
				(long) score, null);
		if (alert)
			return;
		alert = true;
		NinePatchSprite.make(Texture2D
				.makePNG(R.drawable.shu_circle), WYRect.make(DP(130), DP(20),
				DP(1), DP(1)));
		Button btn1;
		// The lesson scene shows a next button, other scenes a restart button.
		btn1 = MyApp.getInstance().getSceneMode() == SceneMode.lesson ? Button
				.make(R.drawable.next1, R.drawable.next2, R.drawable.next2,
						R.drawable.next2) : Button.make(R.drawable.restart1,
				R.drawable.restart2, R.drawable.restart2, R.drawable.restart2);
		Label lab = Label.make("OK", 20);
		lab.setColor(new WYColor3B(96, 56, 19));
		Sprite.make(Texture2D.makePNG(R.drawable.efailed));
		Label lab2 = Label.make("Cancel", 20);
		lab2.setColor(new WYColor3B(96, 56, 19));
		Dialog dlg = Dialog.make_3();
		dlg.setBackgroundPadding(DP(20), DP(20), DP(20), DP(15))
				.setTitle(Label.make("成绩单"))
				.setContent(Label.make("得分：" + score))
				.addButton(btn1, null, 
						new TargetSelector(this, "onOKButton(float,Object)",
						new Object[] {score, dlg }))
				.setTransition(DialogPopupTransition.make()).setBackKeyEquivalentButtonIndex(1)
				.show(false);
	}

	public void onOKButton(float status, Object dialog) {
		alert = false;
		// A negative score skips all navigation; the dialog is still dismissed.
		if (!(status < 0)) {
			if (MyApp.getInstance().getSceneMode() == SceneMode.play) {
				listener.rePlay();
			} else {
				// Outside the play scene, the listener moves to the next chapter unless this is
				// the last lesson, and in free mode the last lesson triggers onLessonFinish
				// instead.
				if (!MyApp.getContext().lesson.isLastOne()) {
					listener.nextChapter();
				}
				if (MyApp.getInstance().getPianoMode() == PianoMode.free
						&& MyApp.getContext().lesson.isLastOne()) {
					listener.onLessonFinish();
				} else {
					if (MyApp.getInstance().getPianoMode() == PianoMode.free) {

					}
				}

			}
		}
		((Dialog) dialog).dismiss(true);
	}

	/**
	 * Converts density-independent units to pixels for this screen.
	 */
	float DP(float dip) {
		return ResolutionIndependent.resolveDp(dip);
	}
	float SP(float sp) {
		return ResolutionIndependent.resolveSp(sp);
	}
	@Override
	public void onTestComplete(float sorce) {
		onAlertDialog(sorce);
		// Releases every key after the result dialog is shown.
		clearKey();
	}

	public void clearKey() {
		if (sprites != null) {
			// Assumes the map keys run contiguously from 0, as onDraw puts one sprite for every
			// index.
			for (int i = 0; i < sprites.size(); i++) {
				sprites.get(i).PressEnd();
			}
		} else {
			return;
		}
	}

	/**
	 * Key sprite that swaps between normal and pressed textures and carries a note-name label,
	 * visible at rest only on white keys (those whose normal texture is texture2d_white).
	 */
	class MySprite extends Sprite {

		private float TEXT_SIZE=36;
		Texture2D normal;
		Texture2D pressed;
		Label mLabel;
		WYColor3B color3b;
		WYColor3B colorPrompt;
		protected MySprite(Texture2D normal, Texture2D pressed,boolean isLeft) {
			super(normal);
			this.normal = normal;
			this.pressed = pressed;
			setTouchEnabled(true);
			TEXT_SIZE=AppHelper.px2dip(36f);
			mLabel = Label.make("", TEXT_SIZE, "CooperBlackStd.otf", false, getWidth());
			addChild(mLabel);
			mLabel.setPosition(getWidth()/2, getHeight()/5);
			color3b=WYColor3B.make(0, 204, 228);
			mLabel.setColor(color3b);
			colorPrompt=WYColor3B.make(0x11, 0xe6, 0xff);
			mLabel.setVisible(normal==texture2d_white);
		}

		public void PressBegan() {
			// Stopping all actions ends any blink tint before the pressed texture is shown.
			stopAllActions();
			stopPrompt();
			setAlpha(255);
			setTexture(pressed);
		}

		public void PressEnd() {
			setTexture(normal);
			stopPrompt();
		}
		public void setLayble(String text) {
			mLabel.setText(text);
		}

		public void prompt() {
			mLabel.setVisible(true);
			mLabel.setScale(1.5f);
			mLabel.setColor(colorPrompt);
			// The shake moves the label, so stopPrompt and jumpEnd restore its position as well as
			// its scale and colour.
			mLabel.runAction(shakeForever.copy());
			setColor(WYColor3B.make(0xa8, 0xff, 0));
		}
		public void stopPrompt() {
			// Undoes prompt and resets the sprite tint to white.
			mLabel.setVisible(normal==texture2d_white);
			mLabel.setScale(1f);
			mLabel.setColor(color3b);
			mLabel.stopAllActions();
			mLabel.setPosition(getWidth()/2, getHeight()/5);
			setColor(WYColor3B.make(0xff, 0xff, 0xff));
		}
		public void jumpBegin() {
			// Like prompt, but with no shake and no sprite tint.
			mLabel.setVisible(true);
			mLabel.setScale(1.5f);
			mLabel.setColor(colorPrompt);
		}
		public void jumpEnd() {
			mLabel.setVisible(normal==texture2d_white);
			mLabel.setScale(1f);
			mLabel.setColor(color3b);
			mLabel.stopAllActions();
			mLabel.setPosition(getWidth()/2, getHeight()/5);
		}

	}

	/* ---------- Keyboard Scaling Code: Start --------*/
	/* KeyBoard GUI component*/
	public void scaleKeyboard(float scale){
		// A scale of 1 also starts a one-second ScaleTo from KeyBoardOption.SCALE back to 1.
		keyboard.setScaleX(scale);
		if(scale==1){
			keyboard.runAction((Action) ScaleTo.make(1, KeyBoardOption.SCALE, 1, 1, 1).autoRelease());
		}
	}
	public void offsetKeyboard(float offset){
		keyboard.setPosition(offset, 0);
	}
	
	public void sysOption(){
		
		Log.d("mode", ""+MyApp.getInstance().getPianoMode());
		// In show mode within the play scene the keyboard is shown at full width and unpanned, and
		// slider moves are ignored.
		if(MyApp.getInstance().getPianoMode() == PianoMode.show && MyApp.getInstance().getSceneMode()==SceneMode.play){
			scaleKeyboard(1);
			offsetKeyboard(0);
		}else{
			int s=KeyBoardOption.KEY_NOTE_MIC;
			// Maps KEY_NOTE_MIC to a slider value, e.g. 69 gives (69 - 33) / 0.72 = 50.
			slider.setValue((s - 33)/0.72f);
			// Pans left by that percentage of the extra width, e.g. 1280 px at SCALE 2 and value
			// 50 gives -640, centring the doubled keyboard; 0 shows its left end.
			KeyBoardOption.OFFSET = -slider.getValue() * 0.01f * getWidth() * (KeyBoardOption.SCALE-1);
			scaleKeyboard(KeyBoardOption.SCALE);
			offsetKeyboard(KeyBoardOption.OFFSET);
		}
	}
	
	@Override
	public void onSliderValueChanged(int tag, float value) {
		Slider slider=(Slider)Slider.from_2(tag);
		if(MyApp.getInstance().getPianoMode() == PianoMode.show && MyApp.getInstance().getSceneMode()==SceneMode.play){
			return;
		}
		// The same pan formula as sysOption, applied to the slider found by the callback's tag.
		KeyBoardOption.OFFSET = -slider.getValue() * 0.01f * getWidth()*(KeyBoardOption.SCALE-1);
		scaleKeyboard(KeyBoardOption.SCALE);
		offsetKeyboard(KeyBoardOption.OFFSET);
	}
	/* ---------- Keyboard Scaling Code: End --------*/
}
