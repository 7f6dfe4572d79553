/*
 * Lets the user type a lesson search or tap a suggested keyword, then returns the chosen text to
 * the caller as an activity result. The launch intent carries longitude, latitude and optional
 * starting keywords. The coordinates are used to fetch suggestion groups and are sent back in
 * every result. onRequestSuccess stores the suggestions in recommendList, and RecommendAdapter
 * draws each group as a title plus tags. A tag tap takes the same onSearchTextInput path as a
 * typed submit. Cancel also ends with RESULT_OK, but with an empty keywords string.
 */
package com.jalritec.ychmusic.activity2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.niceapp.lib.tagview.widget.Tag;
import com.niceapp.lib.tagview.widget.TagListView;
import com.niceapp.lib.tagview.widget.TagView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFSearchLessonActivity extends BaseActivity implements
		RoboSpiceInterface {
	private final static String TAG = "PFSearchLessonActivity";
	private SearchView mSearchView;
	private String mKeyWords = "";
	private ListView mListView = null;
	private RecommendAdapter mAdapter = null;
	private ArrayList<Keywords> recommendList = new ArrayList<Keywords>();
	private float mLon;
	private float mLat;

	/**
	 * The extra keys must match what onCreate reads. Note that the result intents use "keywords"
	 * in lower case, not "keyWords".
	 */
	public static Intent createIntent(final Context context, float lon,
			float lat, String keywords) {
		Intent intent = new Intent(context, PFSearchLessonActivity.class);
		intent.putExtra("lon", lon);
		intent.putExtra("lat", lat);
		intent.putExtra("keyWords", keywords);
		return intent;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// Missing coordinates default to 0.
		mLon = intent.getFloatExtra("lon", 0);
		mLat = intent.getFloatExtra("lat", 0);
		// The keywords are read before initViews because styleSearchIcon copies them into the
		// search field.
		mKeyWords = intent.getStringExtra("keyWords");
		setContentView(R.layout.activity_search_lesson);
		initViews();
		initEvents();
		// Paired with the transition in finish: the screen grows in from the bottom while the
		// previous one holds, and shrinks out on exit.
		overridePendingTransition(R.anim.abc_grow_fade_in_from_bottom,
				R.anim.hold);
	}

	@Override
	public void finish() {
		super.finish();
		// Set after super.finish so it applies to this exit. Cancel, submit and tag taps all leave
		// through finish, so they all get this animation.
		overridePendingTransition(R.anim.hold,
				R.anim.abc_shrink_fade_out_from_bottom);
	}

	@Override
	protected void initViews() {
		mSearchView = (SearchView) findViewById(R.id.search_view);
		mSearchView.setIconifiedByDefault(false);
		// With no submit button, onQueryTextSubmit fires only from the keyboard's search action.
		mSearchView.setSubmitButtonEnabled(false);
		mSearchView.setQueryHint("试试搜索钢琴、古筝");
		mSearchView.setBackgroundResource(R.drawable.bg_pinglun_hd);
		mSearchView.setIconifiedByDefault(false);
		mSearchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextSubmit(final String s) {
						onSearchTextInput(s);
						// Returning false lets SearchView carry out its default submit action as
						// well.
						return false;
					}

					@Override
					public boolean onQueryTextChange(final String s) {
						if (TextUtils.isEmpty(s)) {
						}

						return false;
					}
				});
		// Styling runs after the hint set above and replaces it with the icon hint.
		styleSearchIcon();

		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onCancelButton();
			}
		});

		mListView = (ListView) findViewById(R.id.recomment_list);
		mAdapter = new RecommendAdapter();
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Returns RESULT_OK with an empty keywords string and the unchanged coordinates. The caller
	 * can tell it apart from a search only by that empty string.
	 */
	private void onCancelButton() {

		Intent intent = new Intent();
		intent.putExtra("keywords", "");
		intent.putExtra("lon", mLon);
		intent.putExtra("lat", mLat);
		setResult(Activity.RESULT_OK, intent);
		finish();

	}

	@Override
	protected void initEvents() {
		// The only network request on this screen; the results arrive in onRequestSuccess or
		// onRequestFailed.
		getSearchRecommend(mLon, mLat);

	}

	@SuppressWarnings("deprecation")
	private void styleSearchIcon() {
		// The framework's inner SearchView views are found by resource name through getIdentifier,
		// which returns 0 when a name does not exist.
		final int searchPlateId = mSearchView.getContext().getResources()
				.getIdentifier("android:id/search_plate", null, null);
		final View searchPlate = mSearchView.findViewById(searchPlateId);
		searchPlate.setBackgroundResource(R.drawable.selector_commen_input);

		final int searchHintId = mSearchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);
		final EditText searchText = (EditText) mSearchView
				.findViewById(searchHintId);

		final LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) searchText
				.getLayoutParams();
		p.height = LinearLayout.LayoutParams.WRAP_CONTENT;

		float textsize = getResources().getDimensionPixelSize(
				R.dimen.list_text_small_size);
		searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		searchText.setTextColor(getResources().getColor(R.color.black_light));

		// Character 0, a space, is replaced by the icon span; the two spaces after it pad the hint
		// text away from the icon.
		SpannableString ss = new SpannableString("   搜索“钢琴”、“古筝”试试");
		Drawable d = getResources().getDrawable(R.drawable.ico_sousuo_hd);
		// The icon is square at 1.3 times the text size. For example, 20 px text gives a 26 by 26
		// px icon.
		d.setBounds(0, 0, (int) (1.3f * textsize), (int) (1.3f * textsize));
		ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
		ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		searchText.setHint(ss);

		// Prefills the field with the keywords passed in the launch intent.
		if (!mKeyWords.isEmpty()) {
			searchText.setText(mKeyWords);
		}

		final int searchIconId = mSearchView.getContext().getResources()
				.getIdentifier("android:id/search_mag_icon", null, null);
		final ImageView searchHintIcon = (ImageView) mSearchView
				.findViewById(searchIconId);
		// 0 by 0 layout params collapse the built-in magnifier, since the hint already draws its
		// own icon.
		final LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, 0);
		searchHintIcon.setLayoutParams(hp);

	}

	/**
	 * Shared by typed submits and tag taps: the text is returned with the original coordinates and
	 * the screen closes.
	 */
	private void onSearchTextInput(String s) {
		Intent intent = new Intent();
		intent.putExtra("keywords", s);
		intent.putExtra("lon", mLon);
		intent.putExtra("lat", mLat);
		setResult(Activity.RESULT_OK, intent);
		finish();

	}

	/***
	 * 获取搜索推荐
	 * 
	 * @param longitude
	 * @param latitude
	 */
	private void getSearchRecommend(float longitude, float latitude) {
		final String url = PFInterface.datingSearchRecommendUrl(longitude,
				latitude, AccountInfoManager.sharedManager().loginUserId());
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
				url, 74, "", 0, this));
	}

	public class Keywords implements Serializable {

		String[] words;
		String title = "";
		String type = "";
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String msg,
			String url) {

		Log.i(TAG, "url = " + url);
		Log.i(TAG, "msg = " + msg);
		try {
			JSONObject data = new JSONObject(msg);
			int errorCode = data.optInt("errorCode");
			if (errorCode == 0) {
				Gson gson = new Gson();

				if (!data.isNull("keywords")) {
					// Replaces the whole list. The adapter reads the outer field on each call, so
					// notifying it is enough to show the new groups.
					recommendList = gson.fromJson(
							data.optJSONArray("keywords").toString(),
							new TypeToken<List<Keywords>>() {
							}.getType());
					mAdapter.notifyDataSetChanged();
				}
			} else {
				Log.i(TAG, "errorDetail");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		// Only a toast is shown; any suggestions already displayed stay in place.
		showCustomToast("似乎已断开与互联网的连接");
	}

	class RecommendHolder {
		TagListView tagListView;
		TextView title;
		/**
		 * The group this row currently shows, checked by the background tag job so that a recycled
		 * row does not receive another group's tags.
		 */
		Keywords boundKeywords;
	}

	private class RecommendAdapter extends BaseAdapter {
		LayoutInflater mInflater = LayoutInflater
				.from(PFSearchLessonActivity.this.getApplicationContext());

		public RecommendAdapter() {
		}

		@Override
		public int getCount() {
			return PFSearchLessonActivity.this.recommendList.size();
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
		public View getView(final int position, View convertView,
				ViewGroup viewGroup) {
			RecommendHolder holder;
			// A view without a holder tag is treated like a missing one and re-inflated.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(
						R.layout.list_item_search_recommend, null);
				holder = new RecommendHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.recommend_title);
				holder.tagListView = (TagListView) convertView
						.findViewById(R.id.recommend_tags);

				convertView.setTag(holder);
			} else {
				holder = (RecommendHolder) convertView.getTag();
			}
			final Keywords keywords = recommendList.get(position);
			holder.boundKeywords = keywords;
			// A null title leaves whatever text a recycled row had before.
			if (keywords.title != null) {
				holder.title.setText(keywords.title);
			}

			// Loading xml layout and res
			holder.tagListView
					.setTagViewLayoutRes(R.layout.layout_search_course_sug);
			holder.tagListView
					.setTagViewBackgroundRes(R.drawable.btn_biaoqian_red);
			holder.tagListView
					.setTagViewTextColorRes(R.color.red_botton_text_color);

			holder.tagListView
					.setOnTagClickListener(new TagListView.OnTagClickListener() {

						@Override
						public void onTagClick(TagView tagView, Tag tag) {
							Log.i(TAG,
									"TagView text = "
											+ tagView.getText().toString());
							onSearchTextInput(tagView.getText().toString());

						}
					});
			// Joins the words with single spaces off the main thread, for example ["a", "b"]
			// becomes "a b". setString then splits on " ", so a word that contains a space turns
			// into several tags.
			new Thread(new Runnable() {
				public void run() {
					StringBuilder sb = new StringBuilder("");
					for (int i = 0; i < keywords.words.length; i++) {
						sb.append(keywords.words[i]);
						sb.append(" ");
					}

					final String content = sb.toString().trim();
					PFSearchLessonActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// By the time this runs, the row may have been rebound to another
							// position. The identity check applies the tags only if the row still
							// shows this group.
							if (holder.boundKeywords == keywords) {
								holder.tagListView.setString(content, " ");
							}
						}
					});
				}
			}).start();

			return convertView;
		}
	}
}
