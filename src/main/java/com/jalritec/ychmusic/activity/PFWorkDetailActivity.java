/*
 * Shows one music work's detail screen: a pull-to-refresh list whose adapter builds a cover row, a
 * playback row with tone buttons, an author row, a reward heading and ranked rewards, with like
 * and comment buttons below. A detail request tagged freshRequestTag feeds parseMusicDetail, which
 * fills the music, rewards, coins and userReward fields, creates or refreshes the adapter and
 * updates the bottom counts. When the work has a stave, a tone request follows; its tones are
 * filtered against the stave's note range and added as buttons. Two players share the screen: the
 * application's Player for the recorded audio and a PFMusicXmlPlayer for stave playback with a
 * chosen tone, and ProgramHolder stops the recording when a tone starts. needPauseMusic lets
 * onPause leave audio running for the next pause when a child screen is opened.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFCDStyleButton;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.player.AudioPlayButton;
import com.jalritec.player.Player;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapUtils;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.NoteLoader;
import com.jalritec.util.PFMusicXmlPlayer;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the header, click, request and refresh callbacks itself, so the detail and tone
 * requests report back through onRequestSuccess and onRequestFailed, where the request tag tells
 * them apart; only the like request has its own callback object.
 */
public class PFWorkDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener,
		View.OnClickListener, AdapterView.OnItemClickListener,
		RoboSpiceInterface,PullToRefreshBase.OnRefreshListener2<ListView> {

	private static final String TAG = "PFWorkDetailActivity";
	private PFHeader mHeaderLayout;
	private View mHeaderLayoutBg;
	private PullToRefreshListView mListView;
	private WorkAdapter mAdapter;

	private PFShare mShare;

	/**
	 * Logged-in user id, read again on every detail load; a value of 0 or less selects the detail
	 * URL without a user id.
	 */
	private int userId = 0;
	/**
	 * Work id from the launching intent, 0 when the extra is missing; used for the detail request,
	 * sharing and the like broadcast.
	 */
	private int musicId = 0;

 	/**
 	 * Rewards and coin options start empty in onCreate and are only replaced, never cleared, by
 	 * parseMusicDetail, so a response lacking a section keeps the earlier values; the adapter's
 	 * row count depends on rewards.
 	 */
 	private ArrayList<Reward> rewards = null;
	private ArrayList<RewardCoin> coins = null;
	private UserReward userReward = null;
	/**
	 * Parsed work; null until a detail response with a music section arrives, and click handling
	 * waits for it.
	 */
	private Music music = null;
	/**
	 * Set once the recording has auto-played, so rebuilding the playback row does not start it
	 * again.
	 */
	private boolean musicPlayed = false;
	/**
	 * True while a like request is in flight; blocks a second like until the success or failure
	 * callback clears it.
	 */
	private boolean liking = false;
	private int musicDuration = 0; 

	private RelativeLayout commentButton = null;
	private RelativeLayout likeButton = null;

	private LoginReceiver mLoginReveiver;
	private LogoutReceiver mLogoutReveiver;

	/**
	 * When false, the next onPause leaves audio playing; onPause resets it to true, so each
	 * child-screen launch covers one pause only.
	 */
	private boolean needPauseMusic = true;
	/**
	 * Listener for the shared Player, created by the adapter; onPause detaches it and onResume
	 * reattaches it.
	 */
	private Player.OnPlayListener recordPlayListener = null;
	/**
	 * Plays the stave notes with a tone's sound source; its tag holds the index of the tone button
	 * that started it.
	 */
	private PFMusicXmlPlayer player = new PFMusicXmlPlayer();
	/**
	 * Tones that fit the stave's note range; stays null until a tone response containing tones has
	 * been handled, and while null each detail response with a stave requests tones again.
	 */
	private ArrayList<ToneBean> toneBeans;
	/**
	 * Loader whose result holds the stave notes; shared with ProgramHolder so the notes are
	 * fetched once and reused for each tone.
	 */
	private NoteLoader noteLoader;
	/**
	 * Set by the adapter when it builds or rebinds rows 0 and 1; the player callbacks and tone
	 * handling read them, so both are null before the list first renders.
	 */
	HeaderHolder headerHolder = null;
	ProgramHolder programHolder = null;

	/**
	 * Builds the launch intent; onCreate reads musicId, defaulting to 0, and a boolean share extra
	 * that this method does not set.
	 */
	public static Intent createIntent(Context context, String img, int musicId) {
		Intent intent = new Intent();
		intent.setClass(context, PFWorkDetailActivity.class);
		intent.putExtra("Img", img);
		intent.putExtra("musicId", musicId);
		return intent;
	}

	/**
	 * Registers for the login and logout broadcasts before building the views, then schedules the
	 * first load through initEvents; a true share extra starts sharing at once.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_detail);
		rewards = new ArrayList<Reward>();
		coins = new ArrayList<RewardCoin>();
		musicPlayed = false;

		Intent intent = getIntent();
		musicId = intent.getIntExtra("musicId", 0);

		mLoginReveiver = new LoginReceiver();
		registerReceiver(mLoginReveiver,
				new IntentFilter("NOTIFICATION_USER_LOG_IN"));
		mLogoutReveiver = new LogoutReceiver();
		registerReceiver(mLogoutReveiver, new IntentFilter(
				"NOTIFICATION_USER_LOG_OUT"));

		initViews();
		initEvents();
		boolean share = intent.getBooleanExtra("share", false);
		if (share) {
			onRightClicked();
		}
	}

	 /**
	  * Reloads the detail with the indicator shown when a login is broadcast, so the request is
	  * made again with the current login state.
	  */
	 class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			mListView.setRefreshing(true);
			loadMusicInfo();
		}
	}
	 /**
	  * Same reload after logout, letting loadMusicInfo pick its URL from the current login state.
	  */
	 class LogoutReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				mListView.setRefreshing(true);
				loadMusicInfo();
			}
	}

	/**
	 * Releases the receivers registered in onCreate, stops and destroys the stave player, and
	 * pauses the shared Player and clears its listener, so the shared player keeps no callback
	 * into this screen.
	 */
	public void onDestroy() {
		unregisterReceiver(mLoginReveiver);
		unregisterReceiver(mLogoutReveiver);
		mShare = null;
		super.onDestroy();
		if(player.isPlaying){
		    player.stopThread();
		}
		player.destroy();

		MusicApplication.shareInstance().player.pause();
		MusicApplication.shareInstance().player.setOnPlayListener(null);
		MusicApplication.shareInstance().player.autoStart = false;

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reattaches the listener that onPause cleared, once the playback row has created it.
		if (recordPlayListener != null) {
			MusicApplication.shareInstance().player.setOnPlayListener(recordPlayListener);
		}
	}

	@Override
	protected void onPause() {
		// Stops both the recording and stave playback unless a child screen was just opened with
		// needPauseMusic cleared.
		if (needPauseMusic) {
			MusicApplication.shareInstance().player.pause();
			MusicApplication.shareInstance().player.setOnPlayListener(null);
			MusicApplication.shareInstance().player.autoStart = false;
			if(player.isPlaying){
			    player.stopThread();
			}
		}
		needPauseMusic = true;
		super.onPause();
	}

	@Override
	protected void initViews() {
		// 加载 header
		mHeaderLayoutBg = findViewById(R.id.work_detail_header_bg);
		mHeaderLayout = (PFHeader) findViewById(R.id.work_detail_header);
		// Hides the default right button and shows the share button in its place; both the share
		// button and the header's right callback lead to onRightClicked.
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.findViewById(R.id.head_button_right_share).setVisibility(
				View.VISIBLE);
		mHeaderLayout.findViewById(R.id.head_button_right_share)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onRightClicked();
					}
				});
		mHeaderLayout.setDefaultTitle("", "");
		mHeaderLayout.setListener(this);
		// The header background starts fully transparent with an empty title; the scroll listener
		// raises both as the list scrolls.
		ViewHelper.setAlpha(mHeaderLayoutBg, 0);
		mHeaderLayout.setBackgroundColor(getResources().getColor(R.color.zxing_transparent));

		mListView = (PullToRefreshListView) findViewById(R.id.work_detail);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i){}

            @Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {
				Log.i(TAG, "i:"+absListView.getPivotY()+" i1:"+absListView.getLastVisiblePosition()+"i2: "+i2+"scroll: "+getScrollY());
				// header background fades in as the list scrolls down by one screen width
				float alpha = -(float) getScrollY() / (float)getWindowManager().getDefaultDisplay().getWidth();

				// Example on a 1080 px wide screen: a getScrollY of -702 gives alpha 0.65 and no
				// title; once position 2 or later is first, -1080 gives alpha 1 and the title
				// appears. On narrower screens the same -1080 yields values above 1.
				ViewHelper.setAlpha(mHeaderLayoutBg, alpha);
				if(alpha>=1){
					mHeaderLayout.setDefaultTitle("作品详情", "");
				}else{
					mHeaderLayout.setDefaultTitle("", "");
				}
			}
		});
		// Only pulling down from the top refreshes, so onPullUpToRefresh is not reached by
		// pulling.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		commentButton = (RelativeLayout) findViewById(R.id.comment_button);
		commentButton.setOnClickListener(this);
		likeButton = (RelativeLayout) findViewById(R.id.like_button);
		likeButton.setOnClickListener(this);
	}

	/**
	 * Approximates the list's scroll offset as a negative pixel value for the header fade: 0 for
	 * an empty list or while position 0 is first visible, the first child's top minus 54 dp while
	 * position 1 is, and a fixed -1080 beyond that. Example at density 3: a child top of -540 px
	 * gives -540 - 162 = -702.
	 */
	public int getScrollY() {
		int distance = 0;
		View c = mListView.getRefreshableView().getChildAt(0);
		if (c != null) {
			int firstVisiblePosition = mListView.getRefreshableView().getFirstVisiblePosition();
			if (firstVisiblePosition >= 1) {
                if(firstVisiblePosition==1){

                    distance = c.getTop()-DensityUtil.dip2px(this, 54);;
                }else{
				    distance = -1080;
                }
			}
		}
		return distance;
	}

	protected void initEvents() {
		mListView.setOnRefreshListener(this);
		// Defers the first load by LIST_DELAY_LOAD_TIME, after the views exist.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mListView.setRefreshing();
				// the served PullToRefresh does not call the refresh listener from setRefreshing
				onPullDownToRefresh(mListView);
			}
		}, AppConstants.LIST_DELAY_LOAD_TIME);
	}

	/**
	 * Starts the detail request; the tag freshRequestTag routes its response to parseMusicDetail
	 * in onRequestSuccess. With a logged-in user the URL also carries the user id.
	 */
	private void loadMusicInfo() {
		String url = PFInterface.musicDetailInfoUrl(musicId);
		userId = AccountInfoManager.sharedManager().loginUserId();
		if (userId > 0) {
			url = PFInterface.musicDetailInfoUrl(musicId, userId);
		}

		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
				url, false, "freshRequestTag",
				0, this));
	}

	/**
	 * Requests the tone list; the tag fourthRequestTag makes onRequestSuccess load the stave notes
	 * before it parses the tones.
	 */
	private void loadToneInfo() {
		String url = PFInterface.toneAllUrl();
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
				url, 68, "fourthRequestTag",
				3600, this));
	}

	/**
	 * Routes responses by tag. For the detail, parsing comes first because the tone check reads
	 * music.stave_type. For tones, the stave is loaded first and the player reset with its notes,
	 * because filltTones compares each tone's range with the player's lowest and highest MIDI
	 * note; the fitting tones are then added as buttons to the program row.
	 */
	@Override
	public void onRequestSuccess(RoboSpiceInstance request, final String msg,
								 final String url) {

		try {
			final JSONObject jsonObject = new JSONObject(msg);
			switch (jsonObject.getInt("errorCode")) {
			// Responses with a nonzero errorCode are dropped here without touching the list; a
			// detail response still stops the refresh indicator.
			case 0:
				if (request.getTag().equalsIgnoreCase(
						"freshRequestTag")) {
					parseMusicDetail(msg);
					// Tones are requested only while no filtered list exists and only for works
					// with a stave, so later refreshes keep the buttons already added.
					if(toneBeans==null) {
						if(music.stave_type!=null){

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadToneInfo();
								}
							});

                        }
					}
				} else if (request.getTag().equalsIgnoreCase(
						"fourthRequestTag")) {
					// A local loader fetches the stave; the noteLoader field takes it only if
					// ProgramHolder has not created one already, so tone playback can reuse these
					// notes.
					NoteLoader noteLoader = new NoteLoader(PFWorkDetailActivity.this);
					noteLoader.listener = new NoteLoader.NoteLoaderListener() {
						@Override
						public void onNoteLoaded(final NoteLoader loader, final String notes) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// Must precede filltTones, since the player's note range comes
									// from these notes.
									player.resetNotes(notes);
									if(PFWorkDetailActivity.this.noteLoader==null){
										PFWorkDetailActivity.this.noteLoader = loader;
									}
									Log.i(TAG,msg);
									Gson gson = new Gson();
									ArrayList<ToneBean> toneBeans = null;
									// A response without tones leaves toneBeans null, so the next
									// detail response requests tones again.
									if(!jsonObject.isNull("tones")){
										toneBeans = gson.fromJson(jsonObject.optJSONArray("tones").toString(), new TypeToken<List<ToneBean>>(){}.getType());

										PFWorkDetailActivity.this.toneBeans = filltTones(player,toneBeans);
										final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);
										int padding = (int) getResources().getDimension(R.dimen.dp_4);
										params.setMargins(padding, padding, padding, padding);
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Needs programHolder, which exists only after the
												// adapter has built row 1. Each filtered tone
												// becomes one button, marked free when its free
												// field is "0", carrying its sound file and icon.
												for(int i =0 ; i<PFWorkDetailActivity.this.toneBeans.size();i++){
													PFCDStyleButton cdButton = new PFCDStyleButton(PFWorkDetailActivity.this);
													cdButton.setCDName(PFWorkDetailActivity.this.toneBeans.get(i).title);
													cdButton.setFree(PFWorkDetailActivity.this.toneBeans.get(i).free.equals("0"));
													programHolder.container.addView(cdButton,params);
													programHolder.add(cdButton);
													cdButton.toneFile = PFWorkDetailActivity.this.toneBeans.get(i).file;
													cdButton.setCdDraweeViewUri(PFWorkDetailActivity.this.toneBeans.get(i).icon);
												}
												mAdapter.notifyDataSetChanged();
											}
										});
									}

								}
							});

						}
					};

					// The stave comes from the work's digital_audio attachment id.
					String path = PFInterface.attachmentDownloadUrlWithNoSize(music.digital_audio);
					noteLoader.loadWebStave(path);
				}
				break;
			default:
				if (request.getTag().equalsIgnoreCase("freshRequestTag") && mListView.isRefreshing()) {
					mListView.onRefreshComplete();
				}
				break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON still ends the pull indicator for a detail request.
			if (request.getTag().equalsIgnoreCase("freshRequestTag") && mListView.isRefreshing()) {
				mListView.onRefreshComplete();
			}
		}

	}

    /**
     * Gson target for one entry of the tones array; every field arrives as a string, and min and
     * max are parsed as MIDI note numbers by filltTones.
     */
    public static class ToneBean {
        public String min;
        public String max;
        public String id;
        public String title;
        public String icon;
        public String free;
        public String file;
    }

	/**
	 * Keeps, in order, the tones whose range covers the whole stave: lowest stave note at or above
	 * min and highest at or below max. Example: a stave spanning 60 to 72 keeps a tone of 48 to 84
	 * but drops one of 62 to 90, since 60 is below 62. A non-numeric min or max throws
	 * NumberFormatException from Integer.valueOf.
	 */
	private ArrayList<ToneBean> filltTones(PFMusicXmlPlayer player,ArrayList<ToneBean> toneBeans) {

		ArrayList<ToneBean> newlist = new ArrayList<ToneBean>();

		for(int i = 0 ;i<toneBeans.size();i++){
			ToneBean tone = toneBeans.get(i);
			if(player.minMidiNote()>=Integer.valueOf(tone.min) && player.maxMidiNote()<=Integer.valueOf(tone.max)){
				newlist.add(tone);
			}
		}
		return newlist;
	}

	/**
	 * Fills the work, rewards, coins and user reward from one detail response; each section is
	 * optional, and a missing or null one keeps the previous value. Whatever parsing did, it then
	 * creates or notifies the adapter, stops the refresh indicator and updates the like and
	 * comment counts, which reads music and so needs a work parsed by this or an earlier response.
	 */
	private void parseMusicDetail(String msg) {
		try {
			JSONObject jsonObject = new JSONObject(msg);
			switch (jsonObject.getInt("errorCode")) {
			case 0:
				if (jsonObject.has("music") && !jsonObject.isNull("music")) {
					JSONObject musicObject = jsonObject.getJSONObject("music");
					music = parseMusic(musicObject);
				}
				if (jsonObject.has("reward") && !jsonObject.isNull("reward")) {
					JSONArray rewardArray = jsonObject.getJSONArray("reward");
					rewards = parseReward(rewardArray);
				}
				if (jsonObject.has("rewardCoinList")
						&& !jsonObject.isNull("rewardCoinList")) {
					JSONArray coinsArray = jsonObject
							.getJSONArray("rewardCoinList");
					coins = parseCoinsList(coinsArray);
				}
				if (jsonObject.has("userReward")
						&& !jsonObject.isNull("userReward")) {
					JSONObject userRewardObject = jsonObject
							.getJSONObject("userReward");
					userReward = parseUserReward(userRewardObject);
				}
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        if(mAdapter!=null){
            mAdapter.notifyDataSetChanged();
        }else{
		    // The adapter is created on the first response, so rows are first built after data has
		    // been parsed; the refresh listener set again is the same one initEvents set.
		    mAdapter = new WorkAdapter(this);
		    mListView.setAdapter(mAdapter);
		    mListView.setOnRefreshListener(this);
        }
		// Stops the pull indicator for a detail response with errorCode 0; onRequestSuccess stops
		// it for the others.
		if(mListView.isRefreshing()){
		    mListView.onRefreshComplete();
        }
		updateBottomLayout();
	}

	/**
	 * Shows the pressed like icon once the viewer has liked the work and writes compact counts:
	 * above 10000 with a w suffix, above 1000 with a k suffix, one decimal each. Example: 12345
	 * becomes 1.2w, 1500 becomes 1.5k, 1000 stays 1000 and 10000 becomes 10.0k. The icon is not
	 * switched back here.
	 */
	private void updateBottomLayout() {
		// 点赞
		TextView textView = (TextView) likeButton.findViewById(R.id.like_text);
		if (music.visitor_like != null) {
			Drawable drawable1 = getResources().getDrawable(
					R.drawable.icon_workdetails_good_pressed);
			drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),
					drawable1.getMinimumHeight());
			textView.setCompoundDrawables(drawable1, null, null, null);
		}
		String likeStr = "";
		int likeNum = Integer.valueOf(music.like_num);
		if (likeNum > Math.pow(10, 4)) {
			likeStr = String.format("%.1fw", likeNum / 10000.0f);
		} else if (likeNum > Math.pow(10, 3)) {
			likeStr = String.format("%.1fk", likeNum / 1000.0f);
		} else {
			likeStr = String.format("%d", likeNum);
		}
		textView.setText(likeStr);
		// 评论
		TextView comment_text = (TextView) commentButton
				.findViewById(R.id.comment_text);
		// The comment count reuses likeStr and the same thresholds.
		int commentNum = Integer.valueOf(music.comment_num);
		if (commentNum > Math.pow(10, 4)) {
			likeStr = String.format("%.1fw", commentNum / 10000.0f);
		} else if (commentNum > Math.pow(10, 3)) {
			likeStr = String.format("%.1fk", commentNum / 1000.0f);
		} else {
			likeStr = String.format("%d", commentNum);
		}
		comment_text.setText(likeStr);
	}

	/**
	 * Parsed work fields: digital_audio, img and portrait are attachment ids turned into URLs
	 * through PFInterface; visitor_like stays null until the viewer has liked the work, and a
	 * non-null stave_type enables the stave button and the tone list.
	 */
	class Music {
		public int id = 0;
		public int user_Id = 0;
		public int visitor = 0;
		public String title = "";
		public int audio = 0;
		public int digital_audio = 0;
		public int img = 0;
		public int img_width = 0;
		public int img_height = 0;
		public int comment_num = 0;
		public int like_num = 0;
		public String tags = "";
		public String create_time = "";
		public String visitor_like = null;
        public String stave_type = null;
		public String nickname = "";
		public int gender = 0;
		public int portrait = 0;

		public Music(final int _id, final int _user_id, final int _visitor,
				final String _title, final int _audio,int _digital_audio, final int _img,
				final int _img_width, final int _img_height,
				final int _comment_num, final int _like_num,
				final String _tags, final String _create_time,
				final String _nickname, final int _gender,
				final int _portrait,final String _visitor_like, final String _stave_type) {
			id = _id;
			user_Id = _user_id;
			visitor = _visitor;
			title = _title;
			audio = _audio;
			digital_audio = _digital_audio;
			img = _img;
			img_width = _img_width;
			img_height = _img_height;
			comment_num = _comment_num;
			like_num = _like_num;
			tags = _tags;
			create_time = _create_time;
			visitor_like = _visitor_like;
            stave_type = _stave_type;
			nickname = _nickname;
			gender = _gender;
			portrait = _portrait;
		}
	}

	/**
	 * Reads each work key only when present and non-null, leaving its default otherwise; numeric
	 * keys are read as strings and parsed with Integer.valueOf, so both a JSON number and a
	 * numeric string work. A JSONException stops reading the remaining keys, yet a Music is still
	 * built from what was read. Author name, gender and portrait come from a nested user object.
	 */
	private Music parseMusic(JSONObject music) {
		int id = 0;
		int user_Id = 0;
		int visitor = 0;
		String title = "";
		int audio = 0;
		int digital_audio = 0;
		int img = 0;
		int img_width = 0;
		int img_height = 0;
		int comment_num = 0;
		int like_num = 0;
		String tags = "";
		String create_time = "";
		String nickname = "";
		int gender = 0;
		int portrait = 0;
		String visitor_like = null;
        String stave_type = null;

		try {
			if (music.has("id") && !music.isNull("id")) {
				id = Integer.valueOf(music.getString("id"));
			}
			if (music.has("user_id") && !music.isNull("user_id")) {
				user_Id = Integer.valueOf(music.getString("user_id"));
			}
			if (music.has("visitor") && !music.isNull("visitor")) {
				visitor = Integer.valueOf(music.getString("visitor"));
			}
			if (music.has("title") && !music.isNull("title")) {
				title = music.getString("title");
			}
			if (music.has("audio") && !music.isNull("audio")) {
				audio = Integer.valueOf(music.getString("audio"));
			}
			if (music.has("digital_audio") && !music.isNull("digital_audio")) {
				digital_audio = Integer.valueOf(music.getString("digital_audio"));
			}
			if (music.has("img") && !music.isNull("img")) {
				img = Integer.valueOf(music.getString("img"));
			}
			if (music.has("img_width") && !music.isNull("img_width")) {
				img_width = Integer.valueOf(music.getString("img_width"));
			}
			if (music.has("img_height") && !music.isNull("img_height")) {
				img_height = Integer.valueOf(music.getString("img_height"));
			}
			if (music.has("comment_num") && !music.isNull("comment_num")) {
				comment_num = Integer.valueOf(music.getString("comment_num"));
			}
			if (music.has("like_num") && !music.isNull("like_num")) {
				like_num = Integer.valueOf(music.getString("like_num"));
			}
			if (music.has("tags") && !music.isNull("tags")) {
				tags = music.getString("tags");
			}
			if (music.has("create_time") && !music.isNull("create_time")) {
				create_time = music.getString("create_time");
			}
			if (music.has("visitor_like") && !music.isNull("visitor_like")) {
				visitor_like = music.getString("visitor_like");
			}
			if (music.has("stave_type") && !music.isNull("stave_type")) {
				stave_type = music.getString("stave_type");
			}
			if (music.has("user") && !music.isNull("user")) {
				JSONObject user = music.getJSONObject("user");
				if (user.has("nickname") && !user.isNull("nickname")) {
					nickname = user.getString("nickname");
				}
				if (user.has("gender") && !user.isNull("gender")) {
					gender = Integer.valueOf(user.getString("gender"));
				}
				if (user.has("portrait") && !user.isNull("portrait")) {
					portrait = Integer.valueOf(user.getString("portrait"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Music m_music = new Music(id, user_Id, visitor, title, audio,
				digital_audio, img, img_width, img_height, comment_num,
				like_num, tags, create_time, nickname, gender, portrait, visitor_like, stave_type);
		return m_music;
	}

	/**
	 * Giver of a reward as shown in the ranking; its id is the giver's user id and opens that
	 * user's profile.
	 */
	class RewardUser {
		public int id = 0;
		public int gender = 0;
		public int portrait = 0;
		public String nickname = "";

		public RewardUser(final int _id, final int _gender, final int _portrait,
				final String _nickname) {
			id = _id;
			gender = _gender;
			portrait = _portrait;
			nickname = _nickname;
		}
	}

	/**
	 * One reward entry; rewardUser supplies the name and portrait shown for it.
	 */
	class Reward {
		public int id = 0;
		public int user_id = 0;
		public int to_user_id = 0;
		public int music_id = 0;
		public int coin = 0;
		RewardUser rewardUser;

		public Reward(final int _id, final int _user_id,
				final int _to_user_id, final int _music_id, final int _coin,
				RewardUser _rewardUser) {
			id = _id;
			user_id = _user_id;
			to_user_id = _to_user_id;
			music_id = _music_id;
			coin = _coin;
			rewardUser = _rewardUser;
		}
	}

	/**
	 * Unlike the other parsers, every key here is required: the first missing key ends the loop
	 * and the entries parsed before it are returned in response order, which the adapter shows as
	 * rank 1, 2 and so on.
	 */
	private ArrayList<Reward> parseReward(JSONArray rewardArray) {
		ArrayList<Reward> list = new ArrayList<PFWorkDetailActivity.Reward>();
		try {
			for (int i = 0; i < rewardArray.length(); i++) {
				int id = Integer.valueOf(rewardArray.getJSONObject(i)
						.getString("id"));
				int user_id = Integer.valueOf(rewardArray.getJSONObject(i)
						.getString("user_id"));
				int to_user_id = Integer.valueOf(rewardArray.getJSONObject(i)
						.getString("to_user_id"));
				int music_id = Integer.valueOf(rewardArray.getJSONObject(i)
						.getString("music_id"));
				int coin = Integer.valueOf(rewardArray.getJSONObject(i)
						.getString("coin"));
				JSONObject userObject = rewardArray.getJSONObject(i)
						.getJSONObject("user");
				String nickname = userObject.getString("nickname");
				int gender = Integer.valueOf(userObject.getString("gender"));
				int portrait = Integer.valueOf(userObject
						.getString("portrait"));

				// The giver's user id doubles as the RewardUser id.
				RewardUser rewardUser = new RewardUser(user_id, gender,
						portrait, nickname);
				Reward reward = new Reward(id, user_id, to_user_id, music_id,
						coin, rewardUser);
				list.add(reward);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * One reward option; the list of these is handed to PFRewardActivity.
	 */
	public static class RewardCoin {
		public int value = 0;
		public String remark = "";

		public RewardCoin(final int _value, final String _remark) {
			value = _value;
			remark = _remark;
		}
	}

	/**
	 * Both keys are required; a missing one ends the loop and returns the options parsed so far.
	 */
	private ArrayList<RewardCoin> parseCoinsList(JSONArray coinsArray) {
		ArrayList<RewardCoin> list = new ArrayList<PFWorkDetailActivity.RewardCoin>();
		try {
			for (int i = 0; i < coinsArray.length(); i++) {
				int value = Integer.valueOf(coinsArray.getJSONObject(i)
						.getString("value"));
				String remark = coinsArray.getJSONObject(i).getString("remark");
				RewardCoin rewardCoin = new RewardCoin(value, remark);
				list.add(rewardCoin);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The viewer's own reward for this work, filled from the optional userReward section.
	 */
	class UserReward {
		public int user_id = 0;
		public int to_user_id = 0;
		public int music_id = 0;
		public int coin = 0;

		public UserReward(final int _user_id, final int _to_user_id,
				final int _music_id, final int _coin) {
			user_id = _user_id;
			to_user_id = _to_user_id;
			music_id = _music_id;
			coin = _coin;
		}
	}

	/**
	 * Optional keys default to 0; a JSONException keeps the values read before it.
	 */
	private UserReward parseUserReward(JSONObject userRewardObject) {
		int user_id = 0;
		int to_user_id = 0;
		int music_id = 0;
		int coin = 0;
		try {
			if (userRewardObject.has("user_id")
					&& !userRewardObject.isNull("user_id")) {
				user_id = Integer.valueOf(userRewardObject.getString("user_id"));
			}
			if (userRewardObject.has("to_user_id")
					&& !userRewardObject.isNull("to_user_id")) {
				to_user_id = Integer.valueOf(userRewardObject
						.getString("to_user_id"));
			}
			if (userRewardObject.has("music_id")
					&& !userRewardObject.isNull("music_id")) {
				music_id = Integer
						.valueOf(userRewardObject.getString("music_id"));
			}
			if (userRewardObject.has("coin")
					&& !userRewardObject.isNull("coin")) {
				coin = Integer.valueOf(userRewardObject.getString("coin"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UserReward userReward = new UserReward(user_id, to_user_id, music_id,
				coin);
		return userReward;
	}

	/**
	 * Any failed request, detail or tone, ends the pull indicator if it is showing.
	 */
	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
        if(mListView.isRefreshing()){
            mListView.onRefreshComplete();
        }
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	/**
	 * Creates the share helper on first use, which onDestroy drops, and shares the work's web page
	 * URL.
	 */
	@Override
	public void onRightClicked() {
		if (mShare == null) {
			mShare = new PFShare(this);
		}

		mShare.shareLinkUrl(PFInterface.musicWebUrl(""+musicId));
	}

	/**
	 * View holders: the adapter stores one as each row's tag and takes it back when the row is
	 * recycled.
	 */
	class TitleHolder{
				public TextView nickname;
				public TextView date;
				public InstrumentedDraweeView photo;
				public EmojiTextView title;
    }
	
	class RewardTitleHolder{
		public EmojiTextView rewardTitle;
		public View bar;
	}
	
	class RewardedHolder{
		public TextView rewarded;
		public TextView like_num;
		public TextView comment_num;
		public View left_button;
		public View right_button;
		public ImageView like_icon;
		public ImageView comment_icon;
	}

	/**
	 * Holder for row 0: blurred cover, plain small cover and the stave button.
	 */
	class PicHolder{
		public SimpleDraweeView pic;
		public SimpleDraweeView pic_small;
		public TextView viewStaveButton;
	}
	
	/**
	 * Holder for the recording controls in row 0; also the stave player's listener, so stave
	 * progress drives the same bar the recording uses.
	 */
	class HeaderHolder implements PFMusicXmlPlayer.XmlPlayerListener{
		
		public AudioPlayButton playButton;
		public ProgressBar progressBar;
		
		@Override
		public void onProgress(float progress) {
			// Stave progress arrives from 0 to 1 and is shown out of 100, while the recording
			// listener sets max to its own duration; example: 0.375 shows as 37. When stave
			// playback is no longer running, every tone button returns to stopped.
			progressBar.setMax(100);

			progressBar.setProgress((int) (progress * 100));
			if (!player.isPlaying() && programHolder!=null) {
				programHolder.stop();
			}

		}
	}
	
	/**
	 * Holds the tone buttons of row 1: a button moving to prepare or playing stops the other
	 * buttons and the recording.
	 */
	class ProgramHolder implements PFCDStyleButton.CDStateLisener{

		LinearLayout container;
		ArrayList<PFCDStyleButton> buttonArrayList = new ArrayList<PFCDStyleButton>();
		/**
		 * Adds a button once and makes this holder its state listener.
		 */
		public void add(PFCDStyleButton btn) {
			if(!buttonArrayList.contains(btn)) {
                btn.setLisener(this);
                buttonArrayList.add(btn);
            }
		}

		public void stop(){
			for(int i=0;i<buttonArrayList.size();i++){
				buttonArrayList.get(i).setState(PFCDStyleButton.CDState.STATE_STOP);
			}
		}

		/**
		 * Runs once per registered button, comparing each with the one that changed. Prepare on
		 * the changed button stops the recording, blocks non-free tones for non-VIP users, makes
		 * sure the stave notes are loaded and then downloads the tone; playing starts the stave
		 * player with the button's sound file; stop ends the stave thread only if the player's tag
		 * matches.
		 */
		@Override
		public void onStateChaged(final PFCDStyleButton btn, PFCDStyleButton.CDState state) {

			for (int i=0 ; i<buttonArrayList.size() ;i++){
				if(btn!=buttonArrayList.get(i)){

					// Other buttons are stopped only when the changed button starts preparing or
					// playing.
					if(state== PFCDStyleButton.CDState.STATE_PLAYING||state== PFCDStyleButton.CDState.STATE_PREPARE){
						buttonArrayList.get(i).setState(PFCDStyleButton.CDState.STATE_STOP);
						MusicApplication.shareInstance().player.stop();
					}
				}else if(state== PFCDStyleButton.CDState.STATE_PREPARE){
					MusicApplication.shareInstance().player.stop();
					// non-free tones are only playable for VIP members
					if(!btn.isfree && !AccountInfoManager.sharedManager().isVip()){
						btn.setState(PFCDStyleButton.CDState.STATE_STOP);
						showAlertDialog("提示", "购买会员才可以收听", "去购买", new OnEnsureListener() {
							@Override
							public void ensure(boolean sure) {
								if(sure){
									startActivity(PFInsertCoinActivity.class);
								}
							}
						});
						// Returning here also skips the buttons after this one in the list.
						return;
					}
					// Notes are loaded once: a loader with a result is reused and the tone
					// download starts at once; otherwise the download waits for the stave to load.
					if(noteLoader==null){
						noteLoader = new NoteLoader(PFWorkDetailActivity.this);
					}
					if(noteLoader.result==null){
						noteLoader.listener = new NoteLoader.NoteLoaderListener() {
							@Override
							public void onNoteLoaded(NoteLoader loader, String notes) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										btn.downloadTone();
									}
								});

							}
						};
						String path = PFInterface.attachmentDownloadUrlWithNoSize(music.digital_audio);
						noteLoader.loadWebStave(path);

					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								btn.downloadTone();

							}
						});
					}
				}else if(state== PFCDStyleButton.CDState.STATE_PLAYING){
					// The loop index of the changed button becomes the player tag, so a later stop
					// from this button can be matched.
					final int finalI = i;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.i("notes:",noteLoader.result);
							Log.i("notes: path:",btn.getFile());

							player.setTag(finalI);
							player.resetSoundSourcePathUrl(btn.getFile());
							// Relies on noteLoader.result, which the prepare step loaded before
							// downloading the tone.
							player.play(noteLoader.result);
							player.start(PFWorkDetailActivity.this);
						}
					});

				}else if(state== PFCDStyleButton.CDState.STATE_STOP){
					// Stopping a button that did not start the current playback leaves the stave
					// player running.
					if(player.getTag()==i)
					player.stopThread();
				}
			}
		}
	}
	
	/**
	 * Holder for one ranked reward row.
	 */
	class RewardListHolder{
		
		InstrumentedDraweeView head;
		RelativeLayout layout;
		TextView index;
		TextView nickname;
		TextView coins;
	}
	
	/**
	 * Row layout: 0 cover and recording controls, 1 tone buttons, 2 author and title, 3 reward
	 * heading, then one row per reward and one more trailing row. With no rewards, row 4 shows the
	 * empty layout; otherwise the last row is a hidden reward row. Example: 3 rewards give 8 rows,
	 * rows 4 to 6 show ranks 1 to 3 and row 7 is hidden.
	 */
	class WorkAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Activity mActivity;
		
		/**
		 * View type ids; getViewTypeCount reports TypeCount, and each id returned by
		 * getItemViewType must stay below it for recycling to work.
		 */
		final int TypePic = 0;
		final int TypeProgram = 1;
		final int TypeTitle = 2;
		final int TypeRewardTitle = 3;
		final int TypeRewardList = 4;
		final int TypeRewardEmpty = 5;
		final int TypeCount = 6;
		
		/**
		 * The holder last created or recycled for each row type; getView fills one and binds from
		 * it in the same call.
		 */
		PicHolder picHolder = null;
		TitleHolder titleHolder = null;
		RewardedHolder rewardedHolder = null;
		RewardTitleHolder rewardTitleHolder = null;
		RewardListHolder rewardListHolder = null;

		public WorkAdapter(Activity activity) {
			mActivity = activity;
			mInflater = LayoutInflater
					.from(PFWorkDetailActivity.this.getApplicationContext());
		}
		
		@Override
		public int getViewTypeCount() {
			return TypeCount;
		}
		
		@Override
		public int getItemViewType(int position) {
			switch(position){
			case 0:
				return TypePic;
			case 1:
				return TypeProgram;
			case 2:
				return TypeTitle;
			case 3:
				return TypeRewardTitle;
			case 4:
				if(rewards.size()==0){
					return TypeRewardEmpty;
				}else{
					return TypeRewardList;
				}
			default:
				return TypeRewardList;
			}
		}
		
		@Override
		public int getCount() {
			return 5 + rewards.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Shared click handler told apart by view id: the portrait opens the author's profile, the
		 * blurred cover opens the photo, a reward avatar opens the giver's profile from the
		 * RewardUser in its tag, and the stave button opens the stave viewer. All but the author
		 * profile clear needPauseMusic first, so the recording keeps playing there.
		 */
		View.OnClickListener iconClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.work_detail_portrait) {
					startActivity(PersonalInfoActivity.createActivity(PFWorkDetailActivity.this, music.user_Id,  music.nickname));
				}else if(id == R.id.work_detail_pic){
					needPauseMusic = false;
					startActivity(PhotoDetailsActivity.createIntent(PFWorkDetailActivity.this, ""+music.img));

				}else if(id == R.id.photo){
					needPauseMusic = false;
					InstrumentedDraweeView pic = (InstrumentedDraweeView)v;
					RewardUser rewardUser  = (RewardUser) pic.getTag(pic.getId());
					startActivity(PersonalInfoActivity.createActivity(PFWorkDetailActivity.this, rewardUser.id, rewardUser.nickname));
				}else if(id == R.id.right_button){

				}else if(id == R.id.view_stave_button){
					needPauseMusic = false;
					String path = PFInterface.attachmentDownloadUrlWithNoSize(music.digital_audio);
					startActivity(PFViewRecordStaveActivity.createIntent(PFWorkDetailActivity.this,path));

				}else if(id == R.id.left_button){

				}
			}
		};

		/**
		 * Builds or recycles a row, then binds it; nothing is built until music is parsed. Views
		 * without a holder tag, such as the empty reward row, are inflated anew each time.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {

			if(music!=null){
				int type = getItemViewType(position);
				if (convertView == null||convertView.getTag() == null) {

					switch (type) {
						case TypePic:
							convertView = mInflater.inflate(R.layout.list_reward_pic, null);
							// The cover row is a square as wide as the screen.
							convertView.setLayoutParams(new AbsListView.LayoutParams(getWindow().getWindowManager().getDefaultDisplay().getWidth(),getWindow().getWindowManager().getDefaultDisplay().getWidth()));
							picHolder = new PicHolder();
							picHolder.pic = (SimpleDraweeView) convertView.findViewById(R.id.work_detail_pic);
							picHolder.pic_small = (SimpleDraweeView) convertView.findViewById(R.id.work_detail_pic_small);
							picHolder.viewStaveButton = (TextView) convertView.findViewById(R.id.view_stave_button);
							convertView.setTag(picHolder);

							headerHolder = new HeaderHolder();
							headerHolder.playButton = (AudioPlayButton) convertView.findViewById(R.id.player);
							headerHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.play_progress);
							// A second tag keyed by R.id.player keeps the header holder next to
							// the PicHolder.
							convertView.setTag(R.id.player, headerHolder);
							// From here on, stave progress goes to this row's progress bar.
							player.listener = headerHolder;
							break;
						case TypeProgram:
							convertView = mInflater.inflate(R.layout.layout_program_work, null);
							programHolder = new ProgramHolder();
							programHolder.container = (LinearLayout) convertView.findViewById(R.id.container);
							convertView.setTag(programHolder);

							// Uses headerHolder, so it relies on row 0 having been built before
							// row 1; this setup runs each time the row is inflated, not when it is
							// recycled.
							String[] array = {String.valueOf(music.audio)};
							headerHolder.playButton.setRecource(array, false);
							headerHolder.playButton.setVisibility(View.VISIBLE);
							// Stored in the field so onResume can reattach it after onPause
							// detached it.
							recordPlayListener = new Player.OnPlayListener() {
								@Override
								public void onPrepared(int duration) {
									musicDuration = duration;
									headerHolder.progressBar.setMax(duration);
								}

								@Override
								public void onStarted() {
								}

								@Override
								public void onPaused() {
								}

								@Override
								public void onEnded() {
									headerHolder.progressBar.setProgress(0);
								}

								@Override
								public void onUpdate(int position) {
									// Each recording update sets every tone button back to
									// stopped.
									if (programHolder != null) {
										programHolder.stop();
									}
									// Duration and position are read from the shared MediaPlayer
									// on each update rather than from the position argument.
									musicDuration = MusicApplication.shareInstance().player.mediaPlayer.getDuration();
									headerHolder.progressBar.setMax(musicDuration);
									headerHolder.progressBar.setProgress(MusicApplication.shareInstance().player.mediaPlayer.getCurrentPosition());
								}
							};
							MusicApplication.shareInstance().player.setOnPlayListener(recordPlayListener);
							// the recording starts playing automatically only the first time
							if (!musicPlayed) {
								MusicApplication.shareInstance().player.playUrl(headerHolder.playButton.url, headerHolder.playButton, false);
								headerHolder.playButton.onStart();
							}
							musicPlayed = true;
							break;
						case TypeTitle:
							convertView = mInflater.inflate(R.layout.list_reward_person, null);
							titleHolder = new TitleHolder();
							titleHolder.date = (TextView) convertView.findViewById(R.id.work_detail_date);
							titleHolder.nickname = (TextView) convertView.findViewById(R.id.work_detail_nickname);
							titleHolder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.work_detail_portrait);
							titleHolder.title = (EmojiTextView) convertView.findViewById(R.id.work_detail_title);
							convertView.setTag(titleHolder);
							break;
						case TypeRewardTitle:
							convertView = mInflater.inflate(R.layout.list_reward_title, null);
							EmojiTextView rewardTitle = (EmojiTextView) convertView.findViewById(R.id.work_detail_title);
							rewardTitleHolder = new RewardTitleHolder();
							rewardTitleHolder.rewardTitle = rewardTitle;
							rewardTitleHolder.bar = convertView.findViewById(R.id.red_bar);
							convertView.setTag(rewardTitleHolder);
							break;

						case TypeRewardList:
							rewardListHolder = new RewardListHolder();
							convertView = mInflater.inflate(R.layout.list_reward_record, null);
							rewardListHolder.coins = (TextView) convertView.findViewById(R.id.coin);
							rewardListHolder.head = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
							rewardListHolder.index = (TextView) convertView.findViewById(R.id.rank);
							rewardListHolder.nickname = (TextView) convertView.findViewById(R.id.nickname);
							convertView.setTag(rewardListHolder);
							break;
						case TypeRewardEmpty:
							convertView = mInflater.inflate(R.layout.list_reward_no_reward, null);
							break;
						default:
							break;
					}
				} else {

					switch (type) {
						case TypePic:
							// Recycled rows give back their holders; the empty reward row never
							// reaches here because it has no tag.
							picHolder = (PicHolder) convertView.getTag();
							headerHolder = (HeaderHolder) convertView.getTag(R.id.player);
							break;
						case TypeProgram:
							programHolder = (ProgramHolder) convertView.getTag();
							break;
						case TypeTitle:
							titleHolder = (TitleHolder) convertView.getTag();
							break;
						case TypeRewardTitle:
							rewardTitleHolder = (RewardTitleHolder) convertView.getTag();
							break;
						case TypeRewardList:
							rewardListHolder = (RewardListHolder) convertView.getTag();
							break;
						default:
							break;
					}
				}

				switch (type) {
					case TypePic:
						final int width = getWindowManager().getDefaultDisplay().getWidth();

						// The cover is requested at half the screen width in both directions; the
						// same URL feeds the blurred background and the small plain cover.
						String picUri = PFInterface.imageAttachmentUrl(music.img,new PFInterface.Size(width/2, width/2));
						Postprocessor fastblurPostprocessor = new BasePostprocessor() {
							@Override
							public void process(final Bitmap bitmap) {
								// Blurs the decoded bitmap in place before it is shown.
								BitmapUtils.fastblur(PFWorkDetailActivity.this, bitmap,20);
							}
						};


						Postprocessor borderPostprocessor = new BasePostprocessor() {
							@Override
							public void process(final Bitmap bitmap) {
								super.process(bitmap);
							}
						};

						ImageRequest picImageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(picUri))
								.setPostprocessor(fastblurPostprocessor).
										build();
						DraweeController picDraweeController = Fresco.newDraweeControllerBuilder()
								.setImageRequest(picImageRequest)
								.setOldController(picHolder.pic.getController())
								.setAutoPlayAnimations(true).build();
						picHolder.pic.setController(picDraweeController);
						picHolder.pic.setTag(picHolder.pic.getId(), position);
						picHolder.pic.setOnClickListener(iconClickListener);

						picImageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(picUri))
								.setPostprocessor(borderPostprocessor).
										build();
						picDraweeController = Fresco.newDraweeControllerBuilder()
								.setImageRequest(picImageRequest)
								.setOldController(picHolder.pic_small.getController())
								.setAutoPlayAnimations(true).build();
						picHolder.pic_small.setController(picDraweeController);
                        // The stave viewer is offered only for works with a stave; INVISIBLE keeps
                        // its space in the layout.
                        if(music.stave_type!=null) {
                            picHolder.viewStaveButton.setVisibility(View.VISIBLE);
                            picHolder.viewStaveButton.setOnClickListener(iconClickListener);
                        }else{
                            picHolder.viewStaveButton.setVisibility(View.INVISIBLE);
                        }

						break;
					case TypeTitle:

						String nickName = music.nickname;
						titleHolder.nickname.setText(nickName);

						String[] tags = music.tags.split(" ");

						String time = music.create_time;

						String resultTime = PFDateFormat.getTime(time);

						titleHolder.date.setText(resultTime);

						final InstrumentedDraweeView simpleDraweeView = titleHolder.photo;
						final int touxiangWidth1 = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
						// The portrait is requested at the normal photo size from the dimension
						// resources.
						ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(music.portrait,new PFInterface.Size(touxiangWidth1,touxiangWidth1)))).
								build();

						DraweeController draweeController = Fresco.newDraweeControllerBuilder()
								.setImageRequest(imageRequest)
								.setOldController(simpleDraweeView.getController())
								.setControllerListener(simpleDraweeView.getListener())
								.setAutoPlayAnimations(true).build();
						simpleDraweeView.setController(draweeController);
						simpleDraweeView.setTag(simpleDraweeView.getId(), position);
						simpleDraweeView.setOnClickListener(iconClickListener);
						titleHolder.title.setText(music.title);

						break;
					case TypeRewardTitle:
						rewardTitleHolder.rewardTitle.setText("打赏排行");
						// The heading opens the full reward screen only when there are coin
						// options to offer, and keeps the music playing.
						rewardTitleHolder.bar.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								if (coins != null&&coins.size()>0) {
									needPauseMusic = false;
									startActivity(PFRewardActivity.createIntent(PFWorkDetailActivity.this,coins, music.id));
								}
							}
						});
						break;

					case TypeRewardList:
						// The trailing row of the list is hidden; with rewards present it only
						// pads the end.
						convertView.setVisibility(position == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
						if (rewards.size() != 0 && (! (position == getCount() - 1))) {
							// Reward rows start at position 4, so position 4 is rewards[0] and
							// shows rank 1.
							Reward reward = rewards.get(position - 4);

							rewardListHolder.index = (TextView) convertView.findViewById(R.id.rank);
							rewardListHolder.index.setText(String.valueOf(position - 4 + 1));

							rewardListHolder.nickname = (TextView) convertView.findViewById(R.id.nickname);
							rewardListHolder.nickname.setText(reward.rewardUser.nickname);

							rewardListHolder.coins = (TextView) convertView.findViewById(R.id.coin);
							rewardListHolder.coins.setText(String.valueOf(reward.coin) + "约豆");

							// The avatar is requested and decoded at the size given by its layout
							// params.
							String headUri = PFInterface.imageAttachmentUrl(reward.rewardUser.portrait,new PFInterface.Size(rewardListHolder.head.getLayoutParams().width, rewardListHolder.head.getLayoutParams().height));

							ImageRequest headImageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(headUri))
									.setResizeOptions(new ResizeOptions(rewardListHolder.head.getLayoutParams().width,rewardListHolder.head.getLayoutParams().height))
									.build();
							DraweeController headDraweeController = Fresco.newDraweeControllerBuilder()
									.setImageRequest(headImageRequest)
									.setOldController(rewardListHolder.head.getController())
									.setControllerListener(rewardListHolder.head.getListener())
									.setAutoPlayAnimations(true).build();

							rewardListHolder.head.setController(headDraweeController);
							// The click handler reads this RewardUser back from the tag keyed by
							// the view's id.
							rewardListHolder.head.setTag(rewardListHolder.head.getId(), reward.rewardUser);
							rewardListHolder.head.setOnClickListener(iconClickListener);

						}
						break;
				}
			}
			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Pulling down and the delayed first load both come here.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadMusicInfo();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

	}

	/**
	 * Bottom buttons do nothing until the work has loaded; opening the comments keeps the music
	 * playing.
	 */
	@Override
	public void onClick(View v) {
		if (music != null) {
			int id = v.getId();
			if (id == R.id.comment_button) {
				Log.i("PFWorkDetailActivity","跳转评论");
				needPauseMusic = false;
				startActivity(PFCommentsActivity.createIntent(this, music.id));
			} else if (id == R.id.like_button) {
				onLikeButton();
			}
		}
	}

	/**
	 * Likes only a work not yet liked, one request at a time; without login it opens phone login
	 * instead. On success it takes the new count from likeNum, marks the work liked, refreshes the
	 * list and counts, broadcasts like_work with the id and liked flag, and sets result -1, the
	 * value of RESULT_OK, with the same intent for the caller. liking is cleared on success, error
	 * and failure.
	 */
	private void onLikeButton() {
		Log.i("PFWorkDetailActivity", "赞");

		if (music.visitor_like == null && !liking) {
			if (!AccountInfoManager.sharedManager().isUserLogined()) {
				startActivity(new Intent(this, PFPhoneLoginActivity.class));
			} else {
				liking = true;
				String likeUrl = PFInterface.musicLikeUrl();

				String data = "";
				try {
					JSONObject object = new JSONObject();
					object.put("userId", AccountInfoManager.sharedManager().loginUserId());
					object.put("musicId", music.id);
					data = object.toString();
				} catch (Exception ex) {
				}

				// Nothing is sent when the body could not be built.
				if (!data.equals("")) {
					putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, likeUrl, data, "like", new RoboSpiceInterface() {
                        @Override
                        public void onRequestSuccess(RoboSpiceInstance request, String resultString, String url) {
                         	try {
								JSONObject object = new JSONObject(resultString);
								int errorCode = object.optInt("errorCode");
								if (errorCode == 0) {
									PFWorkDetailActivity.this.showCustomToast("成功");
                                    music.like_num = Integer.valueOf(object.optString("likeNum"));
                                    music.visitor_like = "liked";
									mAdapter.notifyDataSetChanged();
									Intent intent = new Intent();
									intent.putExtra("id", String.valueOf(musicId));
									intent.putExtra("liked", true);
									intent.setAction("like_work");
									Log.i("onActivityResult", "intent = "+ intent.getBooleanExtra("liked",false));
									sendBroadcast(intent);
									setResult(-1, intent);
									updateBottomLayout();
								} else {
									PFWorkDetailActivity.this.showCustomToast("失败");
								}
							} catch (JSONException e) {
								PFWorkDetailActivity.this.showCustomToast("失败");
							}
							liking = false;
                        }

                        @Override
                        public void onRequestFailed(RoboSpiceInstance request, String url) {
                            PFWorkDetailActivity.this.showCustomToast("失败");
                            liking = false;
                        }
                    }));
				}
			}
		}
	}

}
