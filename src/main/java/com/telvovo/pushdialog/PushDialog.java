/*
 * Shows a dialog holding a grid of app entries that are fetched over the network, with a progress
 * bar over the grid until the request finishes. showDialog sizes the dialog from the screen and
 * starts the request through BabyApi. The request's callbacks parse the reply into Info objects,
 * then hand the list to Adapter. Adapter fills PushDialogItem cells and stores each entry's link
 * and package name as view tags, which a click reads back to launch the app or open its link.
 */
package com.telvovo.pushdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renrorel.BabyApi;
import com.jalritec.pianolearn.json.JSONPARAS;
import com.jalritec.baby.http.DownloadPublication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class PushDialog {
	/**
	 * View.setTag(int, Object) needs a key taken from the app's resources, so existing resource
	 * ids serve as tag keys; clicks read the store link back under this key.
	 */
	public static final int TAG_URL = R.drawable.bg_window;//设置url在一个view中的Id
	public static final int TAG_PACKAGENAME = R.string.toast_IO_bad;//设置TAG_PACKAGENAME在一个view的id

	private PushDialog() {
	}

	/**
	 * The grid is added first and the progress bar second, so they sit at child index 0 and 1;
	 * onFinaly relies on that order when it removes index 1.
	 */
	public static void showDialog(final Context activity, final String url) {
		final Dialog dialog = new Dialog(activity, R.style.PushDialogTheme);
		dialog.setCanceledOnTouchOutside(true);
		final Context c = activity.getApplicationContext();
		final RelativeLayout contentView = new RelativeLayout(c);
		final GridView gv = new GridView(c);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		contentView.addView(gv);
		gv.setGravity(Gravity.CENTER);
		// -1 is GridView.AUTO_FIT, so the grid shows as many columns of the set width as fit.
		gv.setNumColumns(-1);
		gv.setHorizontalSpacing(5);
		gv.setVerticalSpacing(5);
		dialog.show();

		ProgressBar pb = new ProgressBar(c);
		RelativeLayout.LayoutParams lp_pb = new RelativeLayout.LayoutParams(60, 60);
		lp_pb.addRule(RelativeLayout.CENTER_IN_PARENT);
		contentView.addView(pb, lp_pb);

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		int pxWidth = dm.widthPixels;
		int pxHeight = dm.heightPixels;
		// Columns take a fifth of the shorter side. For example, a 1920x1080 landscape screen
		// gives 216 px columns in a 1152x648 dialog, while 1080x1920 portrait gives 216 px
		// columns, w = 972 and a height of 680.
		boolean isLandscape = c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false;
		if (isLandscape) {
			gv.setColumnWidth(pxHeight / 5);
			dialog.setContentView(contentView, new ViewGroup.LayoutParams((int) (pxWidth * 0.6), (int) (pxHeight * 0.6)));
		} else {
			gv.setColumnWidth(pxWidth / 5);
			int w = (int) (pxWidth * 0.9);
			dialog.setContentView(contentView, new ViewGroup.LayoutParams(w, (int) (w * 0.7)));
		}

		// A parse error in onSendSuccess leaves infos null, which onFinaly treats the same as an
		// empty reply.
		BabyApi.excuteInfo(c, BabyApi.URL, new DownloadPublication.myOnsendInfomationListener() {
			private List<Info> infos;

			@Override
			public void onSendSuccess(Object obj) {
				try {
					infos = JSONPARAS.getViews(Info.class, new JSONArray(obj.toString()));
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSendFaild() {
				Toast.makeText(c, R.string.toast_IO_bad, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNetWorksError() {
				Toast.makeText(c, R.string.toast_net_bad, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinaly() {

				// A missing or empty list is swapped for the default entries, and the fixed
				// entries are then put ahead of whatever list remains.
				if (infos == null || infos.size() <= 0) {
					infos = generateDefaultInfos();
				}
				infos.addAll(0, generate91Infos());
				// remove the progress bar
				contentView.removeViewAt(1);
				gv.setAdapter(new Adapter(infos, activity.getApplicationContext()));
			}
		});
	}

	private static List<Info> generateDefaultInfos() {
		List<Info> infos = new ArrayList<Info>(20);
		return infos;
	}

	private static List<Info> generate91Infos() {
		List<Info> infos = new ArrayList<Info>(20);
		return infos;
	}

	/**
	 * Feeds Info entries to the grid. Views are recycled through convertView, so every call
	 * rewrites the text, tags and image of the cell it returns.
	 */
	static class Adapter extends BaseAdapter {

		private Context c;
		private ImageLoader imageLoader;
		private List<Info> infos;

		public Adapter(List<Info> infos, Context c) {
			this.infos = infos;
			this.c = c;
			imageLoader = new ImageLoader(c.getResources(), R.drawable.loadingimage);
		}

		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Info data = infos.get(position);
			PushDialogItem item;
			if (convertView == null) {
				item = new PushDialogItem(c);
				// The listener is attached once, when a cell is created. It reads the tags at
				// click time, so a recycled cell acts on the entry it currently shows.
				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String packagename = (String) v.getTag(TAG_PACKAGENAME);
						if (packagename == null)
							packagename = "1234";
						// An installed package is started directly; otherwise the stored link is
						// opened with ACTION_VIEW.
						if (BabyApi.isAppExsit(packagename, c)) {
							BabyApi.startApp(packagename, c);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							Uri uri = Uri.parse((String) v.getTag(TAG_URL));
							intent.setData(uri);
							// c is the application context, which starts screens only in a new task
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							c.startActivity(intent);
						}
					}
				});
			} else {
				item = (PushDialogItem) convertView;
			}
			// Only the "en" language shows englishName; every other locale shows name.
			Locale l = Locale.getDefault();
			if (l.getLanguage().equals("en")) {
				item.mTextView.setText(data.englishName);
			} else {
				item.mTextView.setText(data.name);
			}
			item.setTag(TAG_URL, data.androidUrl);
			item.setTag(TAG_PACKAGENAME, data.packagename);
			// The ImageView's tag holds the address that imageLoader reads. Pictures held in
			// resources keep file_url as given, and others go through CreateAttachmentUrl.
			if (data.file_url != null) {
				if (data.isPictureInResources) {
					item.mImageView.setTag(data.file_url.toString());
				} else {
					item.mImageView.setTag(BabyApi.CreateAttachmentUrl(data.file_url.toString()));
				}
				imageLoader.loadImage(item.mImageView, data.isPictureInResources);
			}
			return item;
		}
	}

}
