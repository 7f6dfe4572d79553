/*
 * Shows the logged-in user's reward history in two swipeable tabs, one for each entry of apis:
 * received rewards first, sent rewards second. The activity connects a ViewPager to a
 * TabPageIndicator. The pager adapter builds one StudentFragment per API path and passes the path
 * through the fragment's arguments. Each fragment pages through its endpoint with a PFPage cursor:
 * pulling down resets the cursor and reloads, and pulling up asks for the next page.
 * onRequestSuccess then replaces or extends the stored rows before the list adapter redraws them.
 * Whether the path is the send path decides which JSON key is read and which party each row shows.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFWorkDetailActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFRewardHistoryActivity extends BaseActivity implements
		PFHeader.PFHeaderListener {
	/**
	 * Extra key under which createActivity stores the teacher flag.
	 */
	private final static String INTENT_PARAM_ISTEACHER = "INTENT_PARAM_ISTEACHER";
	private PFHeader mHeaderLayout;
	
	/**
	 * Builds the launch intent; the caller passes it to startActivity.
	 */
	public static Intent createActivity(Context context, boolean isTeacher) {
		Intent intent = new Intent(context, PFRewardHistoryActivity.class);
		intent.putExtra(INTENT_PARAM_ISTEACHER, isTeacher);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must exist before initViews looks up chatlist_header, pager and indicator, so
		// setContentView has to run first.
		setContentView(R.layout.activity_pfreward_history);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		// The right button is hidden, which is why onRightClicked can stay empty.
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("打赏记录", "");

		// The indicator takes its tab titles from the pager's adapter, so the adapter is set on
		// the pager before setViewPager is called.
		FragmentPagerAdapter adapter = new GoogleMusicAdapter(getSupportFragmentManager());
		
		ViewPager pager = (ViewPager)findViewById(R.id.pager);
	    pager.setAdapter(adapter);
	
	    TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
	    indicator.setViewPager(pager);

	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
	}

	@Override
	public void onLeftClicked() {
		this.finish();
	}

	@Override
	public void onRightClicked() {

	}
	
 	class MusicBean {
		String title;
		String id;
	}

	class UserBean {
		String portrait;
		String id;
		String gender;
		String nickname;
	}

	/**
	 * One reward record as Gson maps it from the response array. music_id and the portrait and id
	 * fields of user and to_user are later passed to Integer.valueOf, so they must hold decimal
	 * digits or a NumberFormatException is thrown.
	 */
	class Bean {
		String id;
		String to_user_id;
		String user_id;
		MusicBean music;
		String music_id;
		String create_time;
		UserBean user;
		UserBean to_user;
		String coin;
	}
	
	/**
	 * Each path fragment ends right where the user id is appended. The array index doubles as the
	 * tab position, so tab 0 lists received rewards and tab 1 sent ones. isSend compares against
	 * the second string verbatim.
	 */
	final String apis[] = {
			"/reward/receive?userId=",
			"/reward/send?userId="
	};
	
	class GoogleMusicAdapter extends FragmentPagerAdapter {

		String[] titles;
       public GoogleMusicAdapter(FragmentManager fm) {
           super(fm);
		   // The rewardtitle array needs at least apis.length entries, or getPageTitle throws for
		   // the missing positions.
		   titles = getResources().getStringArray(R.array.rewardtitle);
       }

       @Override
       public Fragment getItem(int position) {
           // FragmentPagerAdapter calls getItem only when no fragment exists yet for the position;
           // each call creates a new fragment bound to that position's path.
           return new StudentFragment(apis[position]);
       }

       @Override
       public CharSequence getPageTitle(int position) {
           return titles[position];
       }

       @Override
       public int getCount() {
           return apis.length;
       }
	}

	public static class StudentFragment extends BaseFragment implements AdapterView.OnItemClickListener, 
	PullToRefreshBase.OnRefreshListener2<ListView>, RoboSpiceInterface
	{ 
		private PullToRefreshListView mListView;
		private OrderAdapter mAdapter;
		private PFPage<Bean> mPage;
		private View mEmpty;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// apiUrl is read back from the arguments each time the view is created, so a fragment
			// rebuilt through the no-argument constructor still knows its endpoint.
			apiUrl = getArguments().getString("apiUrl");
			View rootView = inflater.inflate(R.layout.fragment_pfreoward,
					container, false);
			return rootView;
		}
		
		/**
		 * Android recreates fragments through this public no-argument constructor, so the endpoint
		 * has to live in the arguments Bundle rather than in a constructor parameter.
		 */
		public StudentFragment() {
			mPage = new PFPage<Bean>();
		}

		public StudentFragment(String api) {
			this();
			Bundle b = new Bundle();
			b.putString("apiUrl", api);
			setArguments(b);
		}

		@Override
		protected void initViews() {
			mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
			// BOTH enables pull-down, which reloads from the first page, and pull-up, which loads
			// the next page.
			mListView.setMode(PullToRefreshBase.Mode.BOTH);
			mEmpty = findViewById(R.id.chatlist_emptyview);
		}

		@Override
		protected void initEvents() {

			mAdapter = new OrderAdapter();
			mListView.setAdapter(mAdapter);
			mListView.getRefreshableView().setOnItemClickListener(this);
			mListView.setOnRefreshListener(this);

			// 延时开启刷新
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Runs once on the main thread after LIST_DELAY_LOAD_TIME. It shows the
					// refresh spinner and then starts the first load by hand.
					mListView.setRefreshing();
					// the served PullToRefresh does not call the refresh listener from setRefreshing
					onPullDownToRefresh(mListView);
				}
			}, AppConstants.LIST_DELAY_LOAD_TIME);
		}

		/**
		 * Builds the page URL. With apiUrl "/reward/receive?userId=", user id 12 and a freshly
		 * reset cursor, it yields base +
		 * "/reward/receive?userId=12&page=<page+1>&size=<size>&time=<time>". The %d placeholders
		 * need loginUserId, size and time to be integer types.
		 */
		private void loadContacts() {
			String url = String.format(
					"%s%s%d&page=%d&size=%d&time=%d",
					AppConstants.PLATFORM_SERVER_BASE_URL,
					apiUrl,
					AccountInfoManager.sharedManager().loginUserId(),
					mPage.page+1,
					mPage.size, mPage.time);

			// onRequestSuccess parses a response only when its tag is freshRequestTag. This call
			// always sets that tag.
			putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(),
					url, 74, "freshRequestTag", 0, this));

		}

		@Override
		protected void init() {
			
		}

		private String apiUrl;
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// The list view's positions are one ahead of dataArray, so tapping position 1 opens
			// the first record.
			Bean data = mPage.dataArray.get(position - 1);
			startActivity(PFWorkDetailActivity.createIntent(getActivity(),
					"", Integer.valueOf(data.music_id)));
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase refreshView) {
			// fresh resets the cursor, so the request asks for the first page and the page == 0
			// branch replaces the old rows instead of appending to them.
			mPage.fresh();
			loadContacts();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase refreshView) {
			// No reset here. If the previous response was empty the cursor did not step, so the
			// same page is requested again.
			loadContacts();
		}
		
		private final static String TAG = "StudentFragment";

		@Override
		public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
			try {
				JSONObject data = new JSONObject(msg);
				int errorCode = data.optInt("errorCode");
				if (errorCode == 0) {
					if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
						Gson gson = new Gson();

						// Rows arrive under "send" or "receive", depending on the tab. If that key
						// is missing or null, the rows are left as they were but the adapter is
						// still notified.
						String access = isSend() ? "send" : "receive";
						if (!data.isNull(access)) {
							
							ArrayList<Bean> array = gson.fromJson(
									data.optJSONArray(access).toString(),
									new TypeToken<List<Bean>>() {
									}.getType());


							// A cached response only fills an empty page and never advances the
							// cursor, so the network response for the same page still applies
							// afterwards.
							if (request.isPreCache()) {
								if (mPage.isEmpty())
									mPage.dataArray = array;
							} else {

								// page stays 0 until the first non-empty network page has been
								// stepped past.
								if (mPage.page == 0) { // 第一页首先那种替换
									mPage.dataArray = array;
								} else { // 后续页顺序添加
									mPage.dataArray.addAll(array);
								}

								// An empty result leaves page and time unchanged. For example,
								// after two full pages an empty third response means the next
								// pull-up asks for that same page again.
								if (array.size() > 0) { // 请求返回的数据存在，则更新当前页
									mPage.step(data.optLong("time"));
								}

							}
						}

						mAdapter.notifyDataSetChanged();
					}
				} else {
					Log.i(TAG, "errorDetail");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Only network responses end the spinner.
			if(!request.isPreCache()){
				mListView.onRefreshComplete();
			}
			
			// This runs outside the try, so the empty view is updated even after an error code or
			// a JSON parse failure.
			mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE
					: View.GONE);
			
		}

		@Override
		public void onRequestFailed(RoboSpiceInstance request, String url) {
			
			mListView.onRefreshComplete();
			if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
				mEmpty.setVisibility( mAdapter.getCount() == 0 ? View.VISIBLE: View.GONE);
			}
			mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE
					: View.GONE);
		}

		private boolean isSend() {
			// The exact string match against the second apis entry decides the response key, the
			// displayed party, the wording and the avatar.
			return apiUrl.equalsIgnoreCase("/reward/send?userId=");
		}

		private class OrderAdapter extends BaseAdapter
		{
		    LayoutInflater mInflater = LayoutInflater.from(getActivity().getApplicationContext());
		    
		    public OrderAdapter() {
		    	
			}
		    
		    @Override
		    public int getCount() {
		        // The count is read straight from mPage.dataArray, so when onRequestSuccess swaps
		        // in a new list, notifyDataSetChanged is enough.
		        return mPage.dataArray.size();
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
		    public View getView(int position, View convertView, ViewGroup viewGroup) {
		        OrderItemHolder holder;
		        // A new row is inflated when there is no recycled view or the recycled view
		        // carries no holder tag.
		        if (convertView == null || convertView.getTag() == null) {
		            convertView = mInflater.inflate(R.layout.list_item_reward, null);
		            holder = new OrderItemHolder();
		            convertView.setTag(holder);
		        } else {
		            holder = (OrderItemHolder) convertView.getTag();
		        }
		        holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
		        holder.name = (EmojiTextView) convertView.findViewById(R.id.name);
		        holder.about = (EmojiTextView) convertView.findViewById(R.id.about);
		        holder.old = (TextView) convertView.findViewById(R.id.age);
		        
		        final Bean data = mPage.dataArray.get(position);
		        // The sent tab shows the recipient (to_user) and the received tab shows the giver
		        // (user). The avatar and its click target below follow the same choice.
		        UserBean info =  isSend() ? data.to_user : data.user;
		        holder.name.setText(info.nickname);
		        // The coin amount is wrapped in a font tag whose color is the price_cubi color
		        // int. Html.fromHtml then turns the markup into styled text.
		        String desc = "听了"+ (isSend() ?"Ta" : "你") +"的作品, 赏了"	+ "<font color='"+getActivity().getResources().getColor(R.color.price_cubi)+"' >"+data.coin + "约豆</font>";
		        holder.about.setText(Html.fromHtml(desc));
		        holder.old.setText(PFDateFormat.getTime(data.create_time));

		        InstrumentedDraweeView photoView = holder.photo;
		        // The dimension resource is converted to pixels and used as both the width and the
		        // height of the requested avatar attachment.
		        int s = (int)getResources().getDimension(R.dimen.photo_vactor_size_normal);
		        String url =  "";
		        
		        if(isSend()) {
		        	// The portrait string is parsed as the attachment id; the click opens that
		        	// same user's profile.
		        	url = PFInterface.imageAttachmentUrl(Integer.valueOf(data.to_user.portrait),
							new PFInterface.Size(s, s));
					photoView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(PersonalInfoActivity
									.createActivity(getActivity(),
											Integer.valueOf(data.to_user.id),
											data.to_user.nickname));
						}
					});
		        }
		        else {
			        url = PFInterface.imageAttachmentUrl(Integer.valueOf(data.user.portrait),
							new PFInterface.Size(s, s));
					photoView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(PersonalInfoActivity
									.createActivity(getActivity(),
											Integer.valueOf(data.user.id),
											data.user.nickname));
						}
					});
		        }
		        
		        ImageRequest imageRequest =
		        		ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
		        // Passing the view's current controller lets Fresco reuse it for a recycled row.
		        // The view's own listener is reattached to the new controller.
		        DraweeController draweeController =
		        		Fresco.newDraweeControllerBuilder()
				                .setImageRequest(imageRequest)
				                .setOldController(photoView.getController())
				                .setControllerListener(photoView.getListener())
				                .setAutoPlayAnimations(true)
				                .build();
		        photoView.setController(draweeController);
		        return convertView;
		    }
		}
		/**
		 * Caches the four child views of a reward row; getView fills them again on every call.
		 */
		private class OrderItemHolder
	    {
	        public EmojiTextView name;
	        public EmojiTextView about;
	        public TextView old;
	        public InstrumentedDraweeView photo;
	    }
	}
}
