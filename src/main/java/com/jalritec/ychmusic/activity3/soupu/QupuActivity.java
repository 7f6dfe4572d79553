/*
 * Shows one score's pages in a ViewPager whose adapter is fed the address list built by pagesOf.
 * onCreate reads either a QupuBean or an id from the intent, and initViews must run before
 * initEvents because it creates the header, pager and adapter that every later step writes to.
 * initEvents either shows the bean at once or fetches it, and onRequestSuccess parses the reply
 * and ends in the same showQupu. Page changes and adapter touches go through onInteraction, which
 * re-shows the header and page label and re-arms mHideBars on the shared Handler.
 */
package com.jalritec.ychmusic.activity3.soupu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.config.AppConstants;
import com.jalritec.model.QupuBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.QupuPageAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One music score (乐谱): its pages side by side, each zoomable, with load progress
 * (QupuPageAdapter). The score comes from the score search page as a QupuBean (extra "qupu"), or
 * is loaded from the server by its id (extra "qupuId"). A long press saves a page to the pictures
 * folder; the header and page number hide while the score is read and come back on any touch.
 */
public class QupuActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface,
		QupuPageAdapter.IQupuPageAdapter, ViewPager.OnPageChangeListener {

	/**
	 * Each getIntent overload sets only one of these keys; when both are present, initEvents
	 * prefers the bean.
	 */
	public static final String INTENT_PARAM_QUPU = "qupu";
	public static final String INTENT_PARAM_QUPU_ID = "qupuId";
	/** How long the header stays after the last touch. */
	private static final long BARS_SHOW_TIME = 3000;

	private PFHeader mHeaderLayout;
	private ViewPager mPager;
	private TextView mPageText;
	private QupuPageAdapter mAdapter;
	private QupuBean mQupu;
	private int mQupuId;
	/**
	 * Starts as an empty array, not null, so the adapter and showPageNumber can read its length
	 * before a score arrives.
	 */
	private String[] mPages = new String[0];
	private final Handler mHandler = new Handler();
	/**
	 * Posted only by onInteraction, which removes any earlier post first, so at most one hide is
	 * pending.
	 */
	private final Runnable mHideBars = new Runnable() {
		@Override
		public void run() {
			mHeaderLayout.setVisibility(View.GONE);
			mPageText.setVisibility(View.GONE);
		}
	};

	public static Intent getIntent(Context context, int qupuId) {
		Intent intent = new Intent(context, QupuActivity.class);
		intent.putExtra(INTENT_PARAM_QUPU_ID, qupuId);
		return intent;
	}

	public static Intent getIntent(Context context, QupuBean qupu) {
		Intent intent = new Intent(context, QupuActivity.class);
		intent.putExtra(INTENT_PARAM_QUPU, qupu);
		return intent;
	}

	/** A score of the platform by id; the reply carries it as "qupu" (a QupuBean). */
	private static String qupuInfoUrl(int qupuId) {
		// For id 12 this gives PLATFORM_SERVER_BASE_URL + "/qupu?id=12".
		return String.format("%s%s?id=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/qupu", qupuId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfqupu);
		mQupu = getIntent().getParcelableExtra(INTENT_PARAM_QUPU);
		// With neither extra, mQupu stays null and mQupuId is 0, which initEvents reports as a
		// missing score.
		mQupuId = getIntent().getIntExtra(INTENT_PARAM_QUPU_ID, 0);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.pfqupu_header);
		mHeaderLayout.setDefaultTitle("乐谱", "");
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setListener(this);
		mPageText = (TextView) findViewById(R.id.pfqupu_page);
		mPager = (ViewPager) findViewById(R.id.pfqupu_pager);
		mAdapter = new QupuPageAdapter(this, mPages);
		mAdapter.setListener(this);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);
	}

	@Override
	protected void initEvents() {
		if (mQupu != null) {
			showQupu();
		} else if (mQupuId > 0) {
			showLoadingDialog("加载中");
			// The reply comes back through onRequestSuccess or onRequestFailed, and both dismiss
			// the loading dialog shown above.
			putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, qupuInfoUrl(mQupuId), 74, "qupu", 0,
					this));
		} else {
			// Reached for an id of 0 or below.
			showCustomToast("乐谱不存在");
		}
	}

	private void showQupu() {
		mHeaderLayout.setDefaultTitle(mQupu.name, mQupu.singer);
		// mPages is replaced before showPageNumber runs, because that method reads its length.
		mPages = pagesOf(mQupu.pu_files);
		mAdapter.setAlbum(mPages);
		mAdapter.notifyDataSetChanged();
		// Jumps to the first page without animation, also when a score replaces one already shown.
		mPager.setCurrentItem(0, false);
		showPageNumber(0);
		if (mPages.length == 0) {
			showCustomToast("乐谱没有内容");
		}
	}

	/**
	 * The page images of a score: pu_files is a JSON array of addresses, or addresses separated by
	 * commas; an address that is neither a URL nor a file is an attachment id.
	 */
	static String[] pagesOf(String puFiles) {
		List<String> pages = new ArrayList<String>();
		if (!TextUtils.isEmpty(puFiles)) {
			String files = puFiles.trim();
			List<String> items = new ArrayList<String>();
			// Only a leading "[" selects JSON, and malformed JSON is logged and leaves items
			// empty, with no fallback to comma splitting.
			if (files.startsWith("[")) {
				try {
					JSONArray array = new JSONArray(files);
					for (int i = 0; i < array.length(); i++) {
						// optString renders non-string entries as text, so [12, "a.png"] yields
						// "12" and "a.png".
						items.add(array.optString(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				for (String item : files.split(",")) {
					items.add(item);
				}
			}
			for (String item : items) {
				String page = item.trim();
				// Drops blanks such as the middle of "a.png, ,b.png" or text after a trailing
				// comma.
				if (page.length() == 0) {
					continue;
				}
				if (Uri.parse(page).getScheme() == null) {
					page = PFInterface.imageAttachmentUrl(page);
				}
				pages.add(page);
			}
		}
		// Never null; input with no usable entry gives an empty array.
		return pages.toArray(new String[pages.size()]);
	}

	private void showPageNumber(int position) {
		// Position 0 of 5 pages reads "1/5"; with no pages the label is blank.
		mPageText.setText(mPages.length == 0 ? "" : String.format("%d/%d", position + 1, mPages.length));
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, final String msg, String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				try {
					JSONObject object = new JSONObject(msg);
					// optInt yields 0 when errorCode is absent, so a reply without it counts as
					// success.
					if (object.optInt("errorCode") == 0) {
						// isNull is true both for a missing key and for a JSON null.
						if (!object.isNull("qupu")) {
							mQupu = new Gson().fromJson(object.optJSONObject("qupu").toString(), QupuBean.class);
							showQupu();
						} else {
							showCustomToast("乐谱不存在");
						}
					} else {
						showCustomToast(object.optString("errorDetail"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showCustomToast("加载失败");
				}
			}
		});
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				showCustomToast("加载失败");
			}
		});
	}

	@Override
	public void onImageloadError(String msg) {
		if (msg != null) {
			showCustomToast(msg);
		}
	}

	@Override
	public void onInteraction() {
		// Each call restarts the timer: touches at 0 s and 2 s hide the bars at 5 s.
		mHeaderLayout.setVisibility(View.VISIBLE);
		mPageText.setVisibility(View.VISIBLE);
		mHandler.removeCallbacks(mHideBars);
		mHandler.postDelayed(mHideBars, BARS_SHOW_TIME);
	}

	/**
	 * Copies the page (its local copy, or the image loader's cached download) into the pictures
	 * folder, as the photo viewer saves photos.
	 */
	@Override
	public void onSaveImageWithUrl(String url) {
		File source;
		Uri uri = Uri.parse(url);
		// Only file URLs are read directly; any other address uses the file the image loader's
		// disc cache keeps for that URL.
		if ("file".equals(uri.getScheme())) {
			source = new File(uri.getPath());
		} else {
			source = ImageLoader.getInstance().getDiscCache().get(url);
		}
		// The millisecond time stamp keeps repeated saves of the same page from overwriting each
		// other.
		File target = new File(BitmapUtils.getPictureDir(this), "QUPU_" + System.currentTimeMillis() + ".jpg");
		if (BitmapUtils.copyFile(source, target)) {
			showCustomToast("乐谱已保存到 " + target.getAbsolutePath());
			// Asks the media scanner to index the new file so galleries list it.
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			scanIntent.setData(Uri.fromFile(target));
			sendBroadcast(scanIntent);
		} else {
			showCustomToast("保存失败，请等图片加载完成");
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		showPageNumber(position);
		onInteraction();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
	}

	@Override
	protected void onDestroy() {
		// Drops a pending hide so it cannot touch the views after destruction.
		mHandler.removeCallbacks(mHideBars);
		super.onDestroy();
	}
}
