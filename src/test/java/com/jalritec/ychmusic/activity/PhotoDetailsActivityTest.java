/*
 * Robolectric tests of the two photo viewers: one for server photos, one for local photos picked
 * on the topic publish screen. Every photo is a 40-pixel-high PNG of its own width, so the width
 * of the shown bitmap tells which photo the pager is on. showing() waits while the clock ticks
 * until the current page has that bitmap. The server test swipes, zooms and saves through a long
 * press. The local test swipes, zooms, and deletes photos until none is left, checking that the
 * publish grid shrinks with them.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.topic.PFTalkPublishActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.Screens;
import testing.TestWorks;
import testing.Views;
import testing.Wait;
import uk.co.senab.photoview.PhotoView;

@RunWith(AppTestRunner.class)
public class PhotoDetailsActivityTest {

	private static byte[] png(int width) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The image is blank, and only its width matters to the tests.
		ImageIO.write(new BufferedImage(width, 40, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The photo the pager shows, once it has moved to the one of that width and its image is there. */
	private static PhotoView showing(ViewPager pager, int width) {
		// Waits until the pager's current page holds a loaded bitmap of the given width, then
		// returns that page's view.
		Wait.ticking("the photo " + width + " wide", () -> shown(pager) != null && width(shown(pager)) == width);
		return shown(pager);
	}

	private static PhotoView shown(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			PhotoView photo = (PhotoView) pager.getChildAt(i).findViewById(R.id.image);
			// The current page is the child whose left edge equals the pager's scroll; a page
			// without a bitmap yet does not count, so before loading this returns null.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX() && photo.getDrawable() instanceof BitmapDrawable) {
				return photo;
			}
		}
		return null;
	}

	private static int width(PhotoView photo) {
		return ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void theServersPhotosAreSwipedZoomedAndSaved() throws Exception {
		// Three photos are uploaded, and the viewer gets their attachment ids as strings.
		String[] album = {String.valueOf(TestWorks.upload(png(30), "image/png")), String.valueOf(TestWorks.upload(png(50), "image/png")),
				String.valueOf(TestWorks.upload(png(70), "image/png"))};
		// Start index 1 is the second photo, which the page text shows as "2/3" and which is the
		// 50-pixel-wide one.
		PhotoDetailsActivity photos = Screens.start(PhotoDetailsActivity.class, PhotoDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), album, 1));
		ViewPager pager = (ViewPager) photos.findViewById(R.id.view_pager);
		assertEquals("2/3", Views.text(photos.findViewById(R.id.pageText)).trim());
		showing(pager, 50);

		pager.setCurrentItem(2, false); // where a swipe ends (nothing draws here, so a smooth scroll never runs)
		assertEquals("3/3", Views.text(photos.findViewById(R.id.pageText)).trim());
		PhotoView photo = showing(pager, 70);
		photo.setScale(2.5f);
		assertEquals(2.5f, photo.getScale(), 0.01f);

		// a long press offers to save the photo into the pictures folder
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Wait.ticking("the long press", () -> ShadowDialog.getLatestDialog() != null);
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The first choice saves the photo, and the toast names the saved file.
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("照片已保存到 "));
		File saved = new File(toast.substring("照片已保存到 ".length()));
		// The saved file is the third photo, 70 pixels wide, and not a scaled copy.
		assertEquals(70, ImageIO.read(saved).getWidth());
	}

	@Test
	public void aLocalPhotoIsSwipedToZoomedAndDeletedFromThePublishScreen() throws Exception {
		PFTalkPublishActivity publish = Screens.start(PFTalkPublishActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PFTalkPublishActivity.class).putExtra("TOPIC_NAME", "每日一练"));
		// The add button starts a picker, and receiveResult hands back the three files as its
		// chosen paths.
		publish.findViewById(R.id.btn_add).performClick();
		Intent pick = Shadows.shadowOf(publish).getNextStartedActivity();
		ArrayList<String> paths = new ArrayList<String>();
		for (int width : new int[] {30, 50, 70}) {
			File photo = new File(publish.getCacheDir(), "picked" + width + ".png");
			Files.write(photo.toPath(), png(width));
			paths.add(photo.getPath());
		}
		Shadows.shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
		GridView grid = (GridView) publish.findViewById(R.id.talk_content_grid);
		// The grid has one more cell than photos: three photos give 4 here, and after deleting all
		// of them it still counts 1.
		Wait.ticking("the photos in the grid", () -> grid.getAdapter().getCount() == 4);

		// Tapping the first cell opens the local viewer on it, shown as "1/3".
		grid.getChildAt(0).findViewById(R.id.photo_talk).performClick();
		PFLocalPhotoDetailsActivity photos = Screens.next(publish, PFLocalPhotoDetailsActivity.class);
		PFHeader header = (PFHeader) photos.findViewById(R.id.photo_header);
		ViewPager pager = (ViewPager) photos.findViewById(R.id.view_pager);
		assertTrue(Views.text(header).contains("1/3"));
		// the grid lists the photos in the order in which their compressions ended
		String[] album = photos.getIntent().getStringArrayExtra("album");
		pager.setCurrentItem(2, false); // where a swipe ends (nothing draws here, so a smooth scroll never runs)
		assertTrue(Views.text(header).contains("3/3"));
		// The width expected is that of album[2], since the album order can differ from the order
		// in which the files were written.
		PhotoView photo = showing(pager, ImageIO.read(new File(album[2])).getWidth());
		photo.setScale(2f);
		assertEquals(2f, photo.getScale(), 0.01f);

		// deleting steps back a photo and takes it off the publish screen too
		header.getmRightBtn().performClick();
		assertTrue(Views.text(header).contains("2/2"));
		showing(pager, ImageIO.read(new File(album[1])).getWidth());
		Wait.until("the grid without it", () -> grid.getAdapter().getCount() == 3);
		// Two more deletes remove the last photos, after which the viewer finishes.
		header.getmRightBtn().performClick();
		header.getmRightBtn().performClick();
		assertTrue(photos.isFinishing());
		Wait.until("the grid empty", () -> grid.getAdapter().getCount() == 1);
	}
}
