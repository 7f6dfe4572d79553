/*
 * Shows one teacher's courses page by page under a read-only weekly timetable, and opens a
 * course's detail on tap. The teacher's user id and timetable arrive as extras set by
 * createActivity; the timetable is shown as given and never fetched. Pull-down and pull-up both
 * call loadCourses, and onRequestSuccess fills mPage, which LessonAdapter draws. Course and
 * LessonHolder are reused by PFLessonManageActivity.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.common.PFSchedule;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A teacher's courses (/teacher/courses) under his weekly timetable. A course opens its detail,
 * where it can be booked.
 */
public class PFLessonsActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener,
        RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Extra keys written by createActivity and read in onCreate, so both sides must use these
     * constants.
     */
    private static final String INTENT_PARAM_USERID = "INTENT_PARAM_USERID";
    private static final String INTENT_PARAM_SCHEDULE = "INTENT_PARAM_SCHEDULE";

    /**
     * 0 when the extra is missing; that value is then used as the teacher id in every course
     * request.
     */
    private int teacherUserId = 0;
    /**
     * The timetable comes from the caller and may be null if the extra is absent; it is passed as
     * is to the schedule view.
     */
    private String schedule = null;

    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    private PFSchedule scheduleView;
    private View emptyView;
    private LessonAdapter mAdapter;
    private PFPage<Course> mPage = new PFPage<Course>();

    /**
     * Callers should build the intent here so both extras are set under the keys onCreate reads.
     */
    public static Intent createActivity(Context context, int teacherUserId, String schedule) {
        Intent intent = new Intent(context, PFLessonsActivity.class);
        intent.putExtra(INTENT_PARAM_USERID, teacherUserId);
        intent.putExtra(INTENT_PARAM_SCHEDULE, schedule);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        teacherUserId = getIntent().getIntExtra(INTENT_PARAM_USERID, 0);
        schedule = getIntent().getStringExtra(INTENT_PARAM_SCHEDULE);
        setContentView(R.layout.activity_pf_lessons);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.lessons_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("全部课程", "");
        mHeaderLayout.setListener(this);

        mListView = (PullToRefreshListView) findViewById(R.id.lessons_list);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        View head = getLayoutInflater().inflate(R.layout.header_pf_lessons, null);
        scheduleView = (PFSchedule) head.findViewById(R.id.lessons_schedule);
        emptyView = head.findViewById(R.id.lessons_empty);
        // The timetable is read-only here, unlike the management screen where the teacher edits
        // and saves it.
        scheduleView.setEditable(false);
        scheduleView.updateWithSchedule(schedule);
        mListView.getRefreshableView().addHeaderView(head, null, false);
    }

    @Override
    protected void initEvents() {
        mAdapter = new LessonAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        // The first load waits LIST_DELAY_LOAD_TIME, then shows the indicator and runs the
        // pull-down path itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mListView);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    private void loadCourses() {
        // Courses of the teacher given in the intent, not of the logged-in user; page + 1 asks for
        // page 1 while page is 0.
        String url = PFInterface.teacherCourses(teacherUserId, mPage.page + 1, mPage.size, mPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        mPage.fresh();
        loadCourses();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadCourses();
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
        try {
            JSONObject json = new JSONObject(result);
            // A non-zero errorCode or a missing courses array keeps the current list, yet still
            // ends the refresh below.
            if (json.optInt("errorCode") == 0 && !json.isNull("courses")) {
                ArrayList<Course> list = new Gson().fromJson(json.optJSONArray("courses").toString(),
                        new TypeToken<List<Course>>() {
                        }.getType());
                // A pre-cache reply fills only an empty list and returns before onRefreshComplete,
                // keeping the indicator on until the network reply.
                if (request.isPreCache()) {
                    if (mPage.isEmpty()) {
                        mPage.dataArray = list;
                        freshList();
                    }
                    return;
                }
                // The first page replaces the list; later pages append to it.
                if (mPage.page == 0) {
                    mPage.dataArray = list;
                } else {
                    mPage.dataArray.addAll(list);
                }
                // An empty page skips step(), so the next pull-up asks for the same page again.
                if (list.size() > 0) {
                    mPage.step(json.optLong("time"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This screen sends only course requests, so every reply but a pre-cache one stops the
        // indicator and redraws.
        mListView.onRefreshComplete();
        freshList();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        mListView.onRefreshComplete();
        freshList();
    }

    private void freshList() {
        mAdapter.notifyDataSetChanged();
        emptyView.setVisibility(mPage.dataArray.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list carries the refresh header and the timetable header before the courses.
        int index = position - mListView.getRefreshableView().getHeaderViewsCount();
        // Taps on the headers, or past the end of the list, open nothing.
        if (index < 0 || index >= mPage.dataArray.size()) {
            return;
        }
        Course course = mPage.dataArray.get(index);
        // The course's string id is parsed to an int and passed with the teacher id to the detail
        // screen.
        startActivity(PFLessonDetailActivity.createActivity(this, Integer.valueOf(course.id), teacherUserId));
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    /**
     * Empty because the right button is hidden in initViews.
     */
    @Override
    public void onRightClicked() {
    }

    private class LessonAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPage.dataArray.size();
        }

        /**
         * The adapter reads mPage.dataArray directly, so its size and order are exactly what
         * getCount and getView use.
         */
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
            LessonHolder holder;
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(PFLessonsActivity.this).inflate(R.layout.list_item_pf_lesson, null);
                holder = new LessonHolder();
                holder.title = (TextView) convertView.findViewById(R.id.pf_lesson_title);
                holder.price = (TextView) convertView.findViewById(R.id.pf_lesson_price);
                holder.content = (TextView) convertView.findViewById(R.id.pf_lesson_content);
                convertView.setTag(holder);
            } else {
                holder = (LessonHolder) convertView.getTag();
            }
            Course course = mPage.dataArray.get(position);
            holder.title.setText(course.title);
            holder.price.setText(course.price + "元");
            holder.content.setText(course.content);
            return convertView;
        }
    }

    /**
     * Row holder kept in the row's tag; the management screen fills the same three views of the
     * same row layout.
     */
    static class LessonHolder {
        TextView title;
        TextView price;
        TextView content;
    }

    /**
     * A course under "courses" and "course" (/teacher/courses, /course/save).
     */
    static class Course {
        /**
         * Gson fills these fields by their JSON names; all four are strings, so id and price stay
         * text until a caller parses the id.
         */
        String id;
        String title;
        String price;
        String content;
    }
}
