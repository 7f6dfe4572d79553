package testing;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.jalritec.pianolearn.ChooseSongActivity;
import com.jalritec.pianolearn.Loading;
import com.jalritec.pianolearn.Note;
import com.jalritec.pianolearn.Piano;
import com.jalritec.pianolearn.PianoActivity;
import com.jalritec.pianolearn.db.UserInfoKeeper;
import com.jalritec.pianolearn.market.mode.Song;
import com.jalritec.pianolearn.market.mode.SongType;
import com.jalritec.pianolearn.midi.MidiNote;
import com.jalritec.pianolearn.util.KeyBoardOption;
import com.jalritec.pianolearn.widget.Dot;
import com.wiyun.engine.nodes.Button;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.types.WYRect;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The lesson program's part of a run: Loading started on a device, and its engine scene read. */
public final class LessonRun {

	private LessonRun() {
	}

	/** Starts Loading on a device with this ANDROID_ID and returns the piano screen it opens, its scene built. */
	public static PianoActivity start(String deviceId) {
		return open(loading(deviceId));
	}

	/**
	 * As start, with the device's silent registration answered while the samples load, before the
	 * piano screen starts (as on a device, where loading 88 samples outlasts the request; here the
	 * stand-in loads them at once, and a late answer would leave the day's first credits local).
	 */
	public static PianoActivity startRegistered(String deviceId) {
		Loading loading = loading(deviceId);
		Wait.until("the device registered", () -> UserInfoKeeper.getUserId(loading) != null);
		return open(loading);
	}

	private static Loading loading(String deviceId) {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		return Robolectric.buildActivity(Loading.class).setup().get();
	}

	private static PianoActivity open(Loading loading) {
		PianoActivity piano = Screens.next(loading, PianoActivity.class);
		until("the engine scene", () -> piano.lessonLayer != null && Director.getInstance().getRunningScene() != null);
		return piano;
	}

	/**
	 * Lets the GL thread and the main looper run, the clock moving 50 ms a step (faster than real
	 * time, so songs play in a few seconds), until the condition holds.
	 */
	public static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			Director.getInstance().waitForGLThread();
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Director.getInstance().waitForGLThread();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Clicks the visible engine button whose selector is that one, on the GL thread. */
	public static void click(String selector) {
		for (Button button : find(Director.getInstance().getRunningScene(), Button.class)) {
			if (button.isVisible() && button.getSelector() != null && selector.equals(button.getSelector().getSelector())) {
				Director.getInstance().runOnGLThread(button::click);
				Director.getInstance().waitForGLThread();
				return;
			}
		}
		throw new AssertionError("no button " + selector);
	}

	/** Clicks the row of the list whose item shows as that text (a song by its name). */
	public static void clickRow(ListView list, String text) {
		until("a row " + text, () -> row(list, text) >= 0);
		int position = row(list, text);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	/** The position of the row whose item shows as that text, or -1. */
	public static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			String shown = item instanceof Song ? ((Song) item).getName()
					: item instanceof SongType ? ((SongType) item).getName() : String.valueOf(item);
			if (text.equals(shown)) {
				return i;
			}
		}
		return -1;
	}

	/** Presses the button of the dialog shown last once it shows the text. */
	public static void answer(String text, int button) {
		until("a dialog with " + text, () -> Views.latestDialog().contains(text));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Picks a song from 收藏 (ChooseSongActivity) with the hand and mode dialog's learn or practice
	 * button, and hands the piano screen what the picker returns. Returns the picker.
	 */
	public static ChooseSongActivity chooseSong(PianoActivity piano, String title, int modeButton) {
		click("chooseSong");
		ChooseSongActivity choose = Screens.next(piano, ChooseSongActivity.class);
		clickRow(list(choose.getWindow().getDecorView()), title);
		answer("请选择模式", modeButton);
		until("the song picked", () -> choose.isFinishing());
		Shadows.shadowOf(piano).receiveResult(choose.getIntent(), Shadows.shadowOf(choose).getResultCode(),
				Shadows.shadowOf(choose).getResultIntent());
		return choose;
	}

	/** The first list under the view. */
	public static ListView list(View view) {
		return views(view, ListView.class).get(0);
	}

	/** The first shown view of that type under the view, or null. */
	public static <T extends View> T view(View view, Class<T> type) {
		for (T found : views(view, type)) {
			if (found.isShown()) {
				return found;
			}
		}
		return null;
	}

	/** The views of that type under the view, in layout order. */
	public static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	/** Types the text into the screen's search field and presses its search button. */
	public static void search(Activity screen, String text) {
		view(screen.getWindow().getDecorView(), EditText.class).setText(text);
		view(screen.getWindow().getDecorView(), ImageButton.class).performClick();
	}

	/** Every node of that type under the node, in drawing order. */
	public static <T extends Node> List<T> find(Node root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found;
	}

	private static <T extends Node> void collect(Node node, Class<T> type, List<T> found) {
		if (type.isInstance(node)) {
			found.add(type.cast(node));
		}
		for (Node child : node.getChildren()) {
			collect(child, type, found);
		}
	}
	/** A tap on the engine's view at the middle of the node, as a finger gives it. */
	public static void tap(View engine, Node node) {
		tap(engine, node, 0.5f);
	}

	/** A tap on the engine's view that far across the node (0 its left edge, 1 its right). */
	public static void tap(View engine, Node node, float across) {
		WYRect box = node.getBoundingBoxRelativeToWorld();
		touch(engine, box.x + box.width * across, engine.getHeight() - (box.y + box.height / 2));
		Director.getInstance().waitForGLThread();
	}

	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** The engine's key of that tone (the key sprite labelled with its name). */
	public static Sprite key(PianoActivity piano, int tone) {
		String name = MidiNote.getNotenNameWithChapter(tone);
		for (Sprite sprite : find(piano.pianoKeyboard_WY, Sprite.class)) {
			List<Label> labels = find(sprite, Label.class);
			if (labels.size() == 1 && name.equals(labels.get(0).getText())) {
				return sprite;
			}
		}
		throw new AssertionError("no key " + name);
	}

	/** Presses the key of that tone on the keyboard view, where the engine shows it. */
	public static void press(PianoActivity piano, int tone) {
		WYRect box = key(piano, tone).getBoundingBoxRelativeToWorld();
		View keyboard = piano.pianoKeyboard;
		float bottom = Director.getInstance().getWindowSize().height - (keyboard.getTop() + keyboard.getHeight());
		touch(keyboard, box.x + box.width / 2, keyboard.getHeight() - (box.y + box.height * 0.25f - bottom));
	}

	/**
	 * Plays the song now loaded as the player would: each note the player must play (in the
	 * keyboard's range) is pressed until the staff shows it played right; wrong is pressed too
	 * while the note at index wrongAt is due. Returns the song, its last note played.
	 */
	public static Piano play(PianoActivity piano, int wrongAt, int wrong) {
		until("a song", () -> piano.piano != null);
		Piano song = piano.piano;
		int index = 0;
		for (Note note : song.getNotes()) {
			if (!KeyBoardOption.isInRage(note, song)) {
				continue;
			}
			boolean wrongToo = index++ == wrongAt;
			until("note " + note.tone + " played", () -> {
				Dot dot = song.dots.get(note);
				if (dot != null && dot.getColor().g == 0xff && dot.getColor().r == 0x66) {
					return true;
				}
				if (wrongToo) {
					press(piano, wrong);
				}
				press(piano, note.tone);
				return false;
			});
		}
		return song;
	}
}
