/*
 * Loads the named activity under Robolectric with AppTestRunner and drains the main looper before
 * inspecting it. It then walks the decor view recursively to print the view tree, lists the
 * NativeCalls log, and draws the same decor view into an ARGB bitmap saved as PNG.
 */
package start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import stubs.natives.NativeCalls;
import testing.AppTestRunner;

/**
 * Starts one launcher activity as Android would (-Dstart=<class>), then prints the screen's views
 * and the calls the native stand-in received, and writes a screenshot to target/start/. The
 * replacement server runs meanwhile (TestServer).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	@Test
	public void start() throws Exception {
		// For example, -Dstart=com.jalritec.ychmusic.activity3.soupu.QupuActivity; an unknown name
		// makes Class.forName throw and fails the run.
		String name = System.getProperty("start", "org.cocos2dx.cpp.AppActivity");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		// setup() drives the activity through creation, start and resume and makes it visible.
		Activity activity = Robolectric.buildActivity(type).setup().get();
		// Runs work queued on the main looper, such as runOnUiThread posts, before the screen is
		// read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		Activity shown = activity;
		// Only peeks, so a started activity is reported but not launched; the dump and screenshot
		// still show the first activity.
		android.content.Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
		System.out.println("== started " + name + (next == null ? "" : ", which opened " + next.getComponent()));
		View root = shown.getWindow().getDecorView();
		print(root, 0);
		System.out.println("== native calls");
		for (NativeCalls.Call call : NativeCalls.all()) {
			System.out.println(call);
		}
		// Named by the simple class name, so a rerun overwrites the previous screenshot.
		File png = new File("target/start/" + type.getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		// createBitmap throws when the decor view has zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot " + png.getAbsolutePath());
	}

	/**
	 * Prints one line per view, indented two spaces per depth level, followed by its children.
	 */
	private static void print(View view, int depth) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			line.append("  ");
		}
		line.append(view.getClass().getName());
		if (view.getId() != View.NO_ID) {
			try {
				// Ids assigned in code, such as setId(count) in PFSendFlowDialog, have no resource
				// entry and throw, so the raw number is printed instead.
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view.getVisibility() != View.VISIBLE) {
			line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), depth + 1);
			}
		}
	}
}
