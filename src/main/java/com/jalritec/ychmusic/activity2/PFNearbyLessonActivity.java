/*
 * Shows two paged pull-to-refresh lists in one ListView, switched by the header's radio group:
 * teachers and courses, each with its own PFPage, loading flag and request tag. The position is
 * fixed once in onCreate, and load() builds the URL for whichever segment is showing. Replies are
 * routed back by tag and either replace the list, for the first page, or append to it.
 * LessonAdapter reads from the page that mShowCourses selects, so every change of segment or data
 * must be followed by notifyDataSetChanged. Bean and User are Parcelable so that a course can be
 * handed to PFLessonDetailActivity.
 */
package com.jalritec.ychmusic.activity2;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.jalritec.common.ContactsCompletionView;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFLessonDetailActivity;
import com.jalritec.ychmusic.activity.PersonalInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Teachers and courses near the selected city (else the device position), from
 * /explore/teachers and /explore/courses, one list each behind the header's two segments. A
 * teacher opens the profile, a course opens PFLessonDetailActivity.
 */
public class PFNearbyLessonActivity extends BaseActivity implements PFHeader.PFHeaderListener,
		AdapterView.OnItemClickListener, RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<ListView> {

	/**
	 * A course, as in the "courses" of /explore/courses and the "course" of /course.
	 */
	public static class Bean implements Parcelable {
		public String id;
		public String user_id;
		public String title;
		public String content;
		public String price;
		public User user;

		public Bean() {
		}

		/**
		 * Fields are read in exactly the order writeToParcel writes them; adding or moving a field
		 * means changing both methods.
		 */
		protected Bean(Parcel in) {
			this.id = in.readString();
			this.user_id = in.readString();
			this.title = in.readString();
			this.content = in.readString();
			this.price = in.readString();
			// The User class loader is passed so that readParcelable can find User's CREATOR.
			this.user = in.readParcelable(User.class.getClassLoader());
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.id);
			dest.writeString(this.user_id);
			dest.writeString(this.title);
			dest.writeString(this.content);
			dest.writeString(this.price);
			dest.writeParcelable(this.user, flags);
		}

		public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {
			@Override
			public Bean createFromParcel(Parcel source) {
				return new Bean(source);
			}

			@Override
			public Bean[] newArray(int size) {
				return new Bean[size];
			}
		};
	}

	/**
	 * The course's teacher (or an order's user); grade is the average rating.
	 */
	public static class User implements Parcelable {
		public String id;
		public String nickname;
		public String gender;
		public String birthday;
		public String portrait;
		public float grade;

		public User() {
		}

		/**
		 * Same order as writeToParcel below, with grade read as a float last.
		 */
		protected User(Parcel in) {
			this.id = in.readString();
			this.nickname = in.readString();
			this.gender = in.readString();
			this.birthday = in.readString();
			this.portrait = in.readString();
			this.grade = in.readFloat();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.id);
			dest.writeString(this.nickname);
			dest.writeString(this.gender);
			dest.writeString(this.birthday);
			dest.writeString(this.portrait);
			dest.writeFloat(this.grade);
		}

		public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
			@Override
			public User createFromParcel(Parcel source) {
				return new User(source);
			}

			@Override
			public User[] newArray(int size) {
				return new User[size];
			}
		};
	}

	/**
	 * One row of the "teachers" of /explore/teachers.
	 */
	static class TeacherBean {
		/**
		 * user_id arrives as a string and is parsed to an int only when the row is clicked.
		 */
		public String user_id;
		public String nickname;
		public String gender;
		public String birthday;
		public String portrait;
		/**
		 * teach_tags is one string that getView hands to the tag view with a single space as the
		 * separator.
		 */
		public String teach_tags;
		/**
		 * The price range is shown only when both the min and the max are non-empty.
		 */
		public String course_price_min;
		public String course_price_max;
	}

	private static final String TAG = "PFNearbyLessonActivity";
	/**
	 * Replies are told apart by these tags; in the loading flags, any tag other than
	 * courseRequestTag counts as teachers.
	 */
	private static final String teacherRequestTag = "teacherRequestTag";
	private static final String courseRequestTag = "courseRequestTag";
	/** Sent as gender: no filter on gender (0 female, 1 male). */
	private static final int GENDER_ALL = -1;

	private PFHeader mHeaderLayout;
	private PullToRefreshListView mListView;
	private View mEmpty;
	private LessonAdapter mAdapter;
	private PFPage<TeacherBean> mTeacherPage;
	private PFPage<Bean> mCoursePage;
	/** True while the courses segment is shown. */
	private boolean mShowCourses = false;
	/** True while a teachers / courses request is in flight. */
	private boolean mTeacherLoading = false;
	private boolean mCourseLoading = false;
	/**
	 * Set once in onCreate and reused for every later request from either segment.
	 */
	private double mLatitude;
	private double mLongitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pages exist before the adapter is attached in initEvents, because getCount reads
		// them at once.
		mTeacherPage = new PFPage<TeacherBean>();
		mCoursePage = new PFPage<Bean>();

		AccountInfoManager manager = AccountInfoManager.sharedManager();
		// Only a positive selected latitude is taken; otherwise the device position strings are
		// parsed, and an empty string leaves that coordinate at 0.0.
		if (manager.getUserSelectedLatitude() > 0.0f) {
			mLatitude = manager.getUserSelectedLatitude();
			mLongitude = manager.getUserSelectedLongitude();
		} else {
			if (!TextUtils.isEmpty(manager.getDeviceLan()))
				mLatitude = Double.valueOf(manager.getDeviceLan());
			if (!TextUtils.isEmpty(manager.getDeviceLon()))
				mLongitude = Double.valueOf(manager.getDeviceLon());
		}

		setContentView(R.layout.activity_pf_nearby_lesson);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.nearby_lesson_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("附近的课", "");
		// The plain title is hidden and the segment group shown in its place, so the header
		// carries the two tabs instead of text.
		mHeaderLayout.findViewById(R.id.header_stv_title).setVisibility(View.GONE);
		mHeaderLayout.segmentText.setVisibility(View.VISIBLE);
		((RadioButton) mHeaderLayout.findViewById(R.id.button_one)).setText("老师");
		((RadioButton) mHeaderLayout.findViewById(R.id.button_two)).setText("课程");

		mListView = (PullToRefreshListView) findViewById(R.id.nearby_lesson_list);
		// BOTH enables pull-down, which starts over, and pull-up, which fetches the next page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mEmpty = findViewById(R.id.nearby_lesson_empty);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mHeaderLayout.segmentText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than button_one selects courses.
				mShowCourses = checkedId != R.id.button_one;
				// Notifying first makes the list show the other segment's rows at once, before any
				// load.
				mAdapter.notifyDataSetChanged();
				// The empty view is hidden on switching; its final state is set when a reply or
				// failure for a request arrives.
				mEmpty.setVisibility(View.GONE);
				// Each segment loads its first page the first time it is shown.
				if (currentPage().isEmpty() && !(mShowCourses ? mCourseLoading : mTeacherLoading)) {
					mListView.setRefreshing();
					onPullDownToRefresh(mListView);
				}
			}
		});

		// mAdapter is set here before the user can change segments, so the segment listener never
		// sees it null.
		mAdapter = new LessonAdapter();
		mListView.setAdapter(mAdapter);
		// Item clicks are set on the inner ListView from getRefreshableView, not on the
		// pull-to-refresh wrapper.
		mListView.getRefreshableView().setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);

		// The first load is delayed by LIST_DELAY_LOAD_TIME and loads whichever segment is showing
		// when it fires.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mListView.setRefreshing();
				// the served PullToRefresh does not call the refresh listener from setRefreshing
				onPullDownToRefresh(mListView);
			}
		}, AppConstants.LIST_DELAY_LOAD_TIME.intValue());
	}

	/**
	 * The wildcard type covers both element types; code that needs elements uses mCoursePage or
	 * mTeacherPage directly.
	 */
	private PFPage<?> currentPage() {
		return mShowCourses ? mCoursePage : mTeacherPage;
	}

	/**
	 * The requested page is page + 1: with page 0 it asks for page 1, and after one step it asks
	 * for page 2; time is the value taken from the last stepped reply.
	 */
	private void load() {
		if (mShowCourses) {
			String url = PFInterface.exploreCoursesUrl(mCoursePage.page + 1, mCoursePage.size, mCoursePage.time,
					"", mLongitude, mLatitude);
			// The flag is set before the request starts, so switching segments meanwhile does not
			// start a second first-page load.
			mCourseLoading = true;
			putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, courseRequestTag, 0, this));
		} else {
			String url = PFInterface.exploreTeachersUrl(mTeacherPage.page + 1, mTeacherPage.size, mTeacherPage.time,
					GENDER_ALL, "", mLongitude, mLatitude);
			mTeacherLoading = true;
			putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, teacherRequestTag, 0, this));
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-down calls fresh() on the shown page before load; pull-up skips it and continues
		// from the current page.
		currentPage().fresh();
		load();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		load();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The pull-to-refresh header is row 0.
		int index = position - 1;
		// Positions beyond the data, such as a footer row, are dropped too; with 3 rows, positions
		// 1 to 3 map to indexes 0 to 2.
		if (index < 0 || index >= mAdapter.getCount()) {
			return;
		}
		if (mShowCourses) {
			// The course Bean itself is handed over, which is why Bean is Parcelable.
			startActivity(PFLessonDetailActivity.createActivity(this, mCoursePage.dataArray.get(index)));
		} else {
			TeacherBean teacher = mTeacherPage.dataArray.get(index);
			// The string id is parsed to an int here for PersonalInfoActivity.
			startActivity(PersonalInfoActivity.createActivity(this, Integer.valueOf(teacher.user_id), teacher.nickname));
		}
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
		Log.i(TAG, result);
		// A pre-cache reply leaves the loading flag set, so the segment still counts as loading
		// until a non-pre-cache reply or a failure arrives.
		if (!request.isPreCache()) {
			if (request.getTag().equalsIgnoreCase(courseRequestTag)) {
				mCourseLoading = false;
			} else {
				mTeacherLoading = false;
			}
		}
		try {
			JSONObject root = new JSONObject(result);
			int errorCode = root.optInt("errorCode");
			if (errorCode == 0) {
				Gson gson = new Gson();
				// isNull is true both for a missing key and for JSON null; such a reply changes no
				// list but still ends the refresh below.
				if (request.getTag().equalsIgnoreCase(teacherRequestTag) && !root.isNull("teachers")) {
					ArrayList<TeacherBean> list = gson.fromJson(root.optJSONArray("teachers").toString(),
							new TypeToken<List<TeacherBean>>() {
							}.getType());
					// A pre-cached list fills only an empty page and returns before step,
					// onRefreshComplete and the empty-view update, so the spinner keeps running
					// until the network reply.
					if (request.isPreCache()) {
						if (mTeacherPage.isEmpty()) {
							mTeacherPage.dataArray = list;
							mAdapter.notifyDataSetChanged();
						}
						return;
					}
					// Page 0 replaces the list and later pages append; for example, 10 rows from a
					// refresh followed by 10 from a pull-up gives 20 rows.
					if (mTeacherPage.page == 0) {
						mTeacherPage.dataArray = list;
					} else {
						mTeacherPage.dataArray.addAll(list);
					}
					// step runs only for a non-empty list, so an empty page leaves page and time
					// unchanged and the next pull-up asks for the same page again.
					if (list.size() > 0) {
						mTeacherPage.step(root.optLong("time"));
					}
				} else if (request.getTag().equalsIgnoreCase(courseRequestTag) && !root.isNull("courses")) {
					ArrayList<Bean> list = gson.fromJson(root.optJSONArray("courses").toString(),
							new TypeToken<List<Bean>>() {
							}.getType());
					if (request.isPreCache()) {
						if (mCoursePage.isEmpty()) {
							mCoursePage.dataArray = list;
							mAdapter.notifyDataSetChanged();
						}
						return;
					}
					if (mCoursePage.page == 0) {
						mCoursePage.dataArray = list;
					} else {
						mCoursePage.dataArray.addAll(list);
					}
					if (list.size() > 0) {
						mCoursePage.step(root.optLong("time"));
					}
				}
				// One notify covers both segments, and also the case where the matching key was
				// null and nothing changed.
				mAdapter.notifyDataSetChanged();
			} else if (errorCode != 5) {
				// Non-zero codes other than 5 show the server's errorDetail; code 5 shows nothing
				// here.
				showCustomToast(root.optString("errorDetail"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached on every non-pre-cache path, including a parse failure, so the spinner always
		// stops.
		mListView.onRefreshComplete();
		// Emptiness is judged on the segment now shown, which may not be the one this reply was
		// for.
		mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {
		// A failure only clears the flag and leaves the page untouched, so a retry asks for the
		// same page.
		if (request.getTag().equalsIgnoreCase(courseRequestTag)) {
			mCourseLoading = false;
		} else {
			mTeacherLoading = false;
		}
		// Same ending as a successful reply: the spinner stops and the empty view follows the
		// shown segment.
		mListView.onRefreshComplete();
		mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
	}

	/**
	 * Every method reads mShowCourses when called, so it must not change without a
	 * notifyDataSetChanged following it.
	 */
	private class LessonAdapter extends BaseAdapter {
		private final LayoutInflater mInflater = LayoutInflater.from(PFNearbyLessonActivity.this);

		@Override
		public int getCount() {
			// The count follows the shown segment.
			return currentPage().dataArray.size();
		}

		@Override
		public Object getItem(int position) {
			return currentPage().dataArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep a recycled row from one segment's layout from being handed to
			// the other.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// The type depends only on the segment, since every row of a segment uses the same
			// layout.
			return mShowCourses ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mShowCourses) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.list_item_pf_nearby_lesson, parent, false);
				}
				// The teacher name is empty when the course has no user.
				Bean course = mCoursePage.dataArray.get(position);
				((TextView) convertView.findViewById(R.id.nearby_lesson_title)).setText(course.title);
				((TextView) convertView.findViewById(R.id.nearby_lesson_price)).setText(course.price + "元");
				((TextView) convertView.findViewById(R.id.nearby_lesson_teacher))
						.setText(course.user != null ? course.user.nickname : "");
				((TextView) convertView.findViewById(R.id.nearby_lesson_content)).setText(course.content);
				return convertView;
			}

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_contact, parent, false);
			}
			// Gender "0" shows the girl icon; any other value, null included, shows the boy icon.
			// The age is computed from birthday by PFDateFormat.
			TeacherBean teacher = mTeacherPage.dataArray.get(position);
			((TextView) convertView.findViewById(R.id.name)).setText(teacher.nickname);
			((ImageView) convertView.findViewById(R.id.gender)).setImageResource(
					"0".equals(teacher.gender) ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd);
			((TextView) convertView.findViewById(R.id.age)).setText(PFDateFormat.getAge(teacher.birthday) + "岁");
			// The shared contact row shows the teacher badge and hides its price slot; the price
			// range goes into the about text instead.
			convertView.findViewById(R.id.teacher).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.price).setVisibility(View.INVISIBLE);
			TextView about = (TextView) convertView.findViewById(R.id.about);
			if (!TextUtils.isEmpty(teacher.course_price_min) && !TextUtils.isEmpty(teacher.course_price_max)) {
				about.setText(teacher.course_price_min + "-" + teacher.course_price_max + "元");
			} else {
				about.setText("");
			}
			ContactsCompletionView tags = (ContactsCompletionView) convertView.findViewById(R.id.tag);
			tags.setTagViewLayoutRes(R.layout.contact_token_teacher);
			// Tags are display only; the next four calls keep the tag view from taking focus or
			// clicks, leaving taps to the list's item click.
			tags.setString(teacher.teach_tags, " ");
			tags.setFocusable(false);
			tags.setFocusableInTouchMode(false);
			tags.setEnabled(false);
			tags.setClickable(false);

			InstrumentedDraweeView photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
			// The portrait is requested as a square w by w, taken from the photo size dimension.
			int w = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
			String path = PFInterface.imageAttachmentUrl(teacher.portrait, new PFInterface.Size(w, w));
			ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(path)).build();
			// setOldController lets Fresco reuse the controller of a recycled row instead of
			// building a new one.
			DraweeController controller = Fresco.newDraweeControllerBuilder()
					.setImageRequest(imageRequest)
					.setOldController(photo.getController())
					.setControllerListener(photo.getListener())
					.setAutoPlayAnimations(true)
					.build();
			// The listener from photo.getListener is kept on the new controller.
			photo.setController(controller);
			return convertView;
		}
	}
}
