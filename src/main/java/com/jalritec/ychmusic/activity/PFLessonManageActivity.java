/*
 * Lets the logged-in teacher manage his own course list, his weekly timetable and the place of his
 * lessons on one screen. Two GET requests, told apart by tag, share onRequestSuccess: the teacher
 * summary fills the header with timetable and address, and the paged course list fills the adapter
 * through mPage. Every edit goes through postChange, which runs its own callback and, on success,
 * reloads both requests. Location edits start PFChoseLocationActivity and are posted from
 * onActivityResult.
 */
package com.jalritec.ychmusic.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPage;
import com.jalritec.common.PFSchedule;
import com.jalritec.config.AppConstants;
import com.jalritec.menu.OnEnsureListener;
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
 * The teacher's own courses: add, edit (tap) and delete (long tap) them (/course/save,
 * /course/destroy), set the weekly timetable (/teacher/modifyschedule) and the place of the
 * lessons, picked with PFChoseLocationActivity (/teacher/modifylocation). Every change is
 * broadcast as NOTIFICATION_COURSE_MODIFY.
 */
public class PFLessonManageActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, RoboSpiceInterface, PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Request code for PFChoseLocationActivity; onActivityResult only posts a location when the
     * returned code matches this one.
     */
    private static final int REQUEST_LOCATION = 1;

    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    private PFSchedule scheduleView;
    private Button scheduleSave;
    private TextView locationText;
    private View emptyView;
    private CourseAdapter mAdapter;
    /**
     * Paging state that loadCourses, onRequestSuccess, courseAt and the adapter all read;
     * dataArray is the list the adapter shows, replaced on a first page and appended to on later
     * pages.
     */
    private PFPage<PFLessonsActivity.Course> mPage = new PFPage<PFLessonsActivity.Course>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pf_lesson_manage);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.lesson_manage_header);
        mHeaderLayout.setDefaultTitle("课程管理", "");
        mHeaderLayout.getmRightBtn().setText("添加课程");
        mHeaderLayout.setListener(this);

        mListView = (PullToRefreshListView) findViewById(R.id.lesson_manage_list);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        View head = getLayoutInflater().inflate(R.layout.header_pf_lesson_manage, null);
        scheduleView = (PFSchedule) head.findViewById(R.id.lesson_manage_schedule);
        scheduleSave = (Button) head.findViewById(R.id.lesson_manage_schedule_save);
        locationText = (TextView) head.findViewById(R.id.lesson_manage_location);
        emptyView = head.findViewById(R.id.lesson_manage_empty);
        scheduleView.setEditable(true);
        // The header is added as not selectable, so the timetable, save button, place and empty
        // placeholder scroll with the courses and taps on it are not treated as course taps.
        mListView.getRefreshableView().addHeaderView(head, null, false);
    }

    @Override
    protected void initEvents() {
        mAdapter = new CourseAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);
        mListView.getRefreshableView().setOnItemLongClickListener(this);
        mListView.setOnRefreshListener(this);
        scheduleSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSchedule();
            }
        });
        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(PFLessonManageActivity.this, PFChoseLocationActivity.class), REQUEST_LOCATION);
            }
        });
        // The summary is requested at once, but the first course load waits LIST_DELAY_LOAD_TIME
        // before it shows the refresh indicator and runs the pull-down path.
        loadTeacher();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onPullDownToRefresh(mListView);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    private int userId() {
        return AccountInfoManager.sharedManager().loginUserId();
    }

    /** The timetable and place now set come with the teacher's summary. */
    private void loadTeacher() {
        // The "loadRequestTag" tag is what lets onRequestSuccess tell this reply apart from the
        // course list, since both requests use this activity as their callback.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, PFInterface.teacherSummary(userId()), 74, "loadRequestTag", 0, this));
    }

    private void loadCourses() {
        // mPage.page + 1 is requested, so while page is 0 the request asks for page 1; size and
        // time are passed along unchanged.
        String url = PFInterface.teacherCourses(userId(), mPage.page + 1, mPage.size, mPage.time);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down calls fresh() on the page state before loading; pull-up keeps the state and
        // only asks for the page after the current one.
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
            // optInt gives 0 when errorCode is absent, so a reply without that key is handled as a
            // success.
            if (json.optInt("errorCode") == 0) {
                // The summary only updates timetable and place and returns early, leaving the list
                // and its refresh indicator untouched.
                if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
                    JSONObject teacher = json.optJSONObject("teacher");
                    if (teacher != null) {
                        scheduleView.updateWithSchedule(teacher.optString("schedule"));
                        // The isNull check keeps a JSON null address from reaching optString,
                        // which would turn it into the text "null" instead of the not-set prompt.
                        showLocation(teacher.isNull("address") ? null : teacher.optString("address"));
                    }
                    return;
                }
                // When courses is missing or null the list keeps its data, but the refresh still
                // finishes below.
                if (!json.isNull("courses")) {
                    ArrayList<PFLessonsActivity.Course> list = new Gson().fromJson(json.optJSONArray("courses").toString(),
                            new TypeToken<List<PFLessonsActivity.Course>>() {
                            }.getType());
                    // A pre-cache reply fills the list only while it is still empty and returns
                    // before onRefreshComplete, so the indicator stays on until the network reply
                    // arrives.
                    if (request.isPreCache()) {
                        if (mPage.isEmpty()) {
                            mPage.dataArray = list;
                            freshList();
                        }
                        return;
                    }
                    if (mPage.page == 0) {
                        mPage.dataArray = list;
                    } else {
                        mPage.dataArray.addAll(list);
                    }
                    // step() is called only for a non-empty page, so an empty reply leaves the
                    // page state alone and a further pull-up asks for the same page again.
                    if (list.size() > 0) {
                        mPage.step(json.optLong("time"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached for course replies after a success, a non-zero errorCode or a JSON error alike;
        // only the pre-cache return skips it.
        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
            mListView.onRefreshComplete();
            freshList();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        // A failed summary request changes nothing; only a failed course request stops the
        // indicator and redraws.
        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
            mListView.onRefreshComplete();
            freshList();
        }
    }

    private void freshList() {
        mAdapter.notifyDataSetChanged();
        // The placeholder lives in the list header, so it appears above the empty list whenever
        // dataArray holds no course.
        emptyView.setVisibility(mPage.dataArray.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void showLocation(String address) {
        // A null or empty address shows the prompt to tap and choose a place, which is also what
        // the click on this text opens.
        locationText.setText("上课地点: " + (TextUtils.isEmpty(address) ? "未设置，点击选择" : address));
    }

    /**
     * Posts a change; on success it tells the personal centre, reloads this screen and toasts.
     */
    private void postChange(String url, JSONObject json, final String doneText) {
        // The loading dialog is dismissed in both callbacks, so it closes whether the post
        // succeeds, is refused or fails on the network.
        showLoadingDialog("提交中,请稍后...");
        // This post has its own anonymous callback, so its replies never reach the activity's
        // onRequestSuccess and cannot be mistaken for a list reply.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, json.toString(), "otherRequestTag", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
                dismissLoadingDialog();
                try {
                    JSONObject reply = new JSONObject(result);
                    if (reply.optInt("errorCode") == 0) {
                        showCustomToast(doneText);
                        sendBroadcast(new Intent("NOTIFICATION_COURSE_MODIFY"));
                        // Reloading the summary and the first course page makes the screen show
                        // what the server now holds after any change.
                        loadTeacher();
                        mListView.setRefreshing();
                        // the served PullToRefresh does not call the refresh listener from setRefreshing
                        onPullDownToRefresh(mListView);
                    } else if (reply.optInt("errorCode") != 5) {
                        showCustomToast("操作失败" + "\n错误详情:" + reply.optString("errorDetail"));
                    }
                } catch (JSONException e) {
                    // An unreadable reply ends silently with the dialog already closed and nothing
                    // reloaded.
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {
                dismissLoadingDialog();
                showCustomToast("操作失败，请检查网络");
            }
        }));
    }

    private void saveSchedule() {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId());
            // The whole timetable held by the editable view is sent, the one loadTeacher filled in
            // and the teacher then changed.
            json.put("schedule", scheduleView.getSchedule());
        } catch (JSONException e) {
            e.printStackTrace();
            // If the body cannot be built, nothing is posted and no dialog is shown.
            return;
        }
        postChange(PFInterface.teachModifyScheduleUrl(), json, "上课时间已保存");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the picker, or a result without data, sends nothing and leaves the shown
        // place as it was.
        if (requestCode == REQUEST_LOCATION && resultCode == RESULT_OK && data != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("userId", userId());
                json.put("address", data.getStringExtra("location"));
                // The picker's result is read under location, lon, lat and city; a missing
                // coordinate is sent as 0.
                json.put("longitude", data.getFloatExtra("lon", 0));
                json.put("latitude", data.getFloatExtra("lat", 0));
                json.put("city", data.getStringExtra("city"));
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            postChange(PFInterface.teacherModifyLocationUrl(), json, "上课地点已保存");
        }
    }

    /**
     * Adds a course (course null) or edits one; title and price are required.
     */
    private void editCourse(final PFLessonsActivity.Course course) {
        // The form is inflated anew for each dialog, so a new course starts with empty fields and
        // an edit starts from the course's values.
        final View form = LayoutInflater.from(this).inflate(R.layout.dialog_pf_course_edit, null);
        final EditText title = (EditText) form.findViewById(R.id.course_edit_title);
        final EditText price = (EditText) form.findViewById(R.id.course_edit_price);
        final EditText content = (EditText) form.findViewById(R.id.course_edit_content);
        if (course != null) {
            title.setText(course.title);
            price.setText(course.price);
            content.setText(course.content);
        }
        new AlertDialog.Builder(this)
                .setTitle(course == null ? "添加课程" : "编辑课程")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String titleText = title.getText().toString().trim();
                        String priceText = price.getText().toString().trim();
                        // Title and price are checked after trimming, so input made only of spaces
                        // counts as empty; the content may be empty.
                        if (titleText.isEmpty() || priceText.isEmpty()) {
                            showCustomToast("请填写课程名称和价格");
                            return;
                        }
                        JSONObject json = new JSONObject();
                        try {
                            // Only an edit sends the course id; a new course is posted to the same
                            // save URL without one.
                            if (course != null) {
                                json.put("id", course.id);
                            }
                            json.put("userId", userId());
                            json.put("title", titleText);
                            // The price goes out as trimmed text, not parsed into a number.
                            json.put("price", priceText);
                            json.put("content", content.getText().toString().trim());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        postChange(PFInterface.courseSave(), json, "课程已保存");
                    }
                })
                .show();
    }

    private void deleteCourse(final PFLessonsActivity.Course course) {
        showAlertDialog("提示", "确定要删除课程《" + course.title + "》吗？", new OnEnsureListener() {
            @Override
            public void ensure(boolean isOK) {
                // Only a confirmed dialog posts; cancelling leaves the course in place.
                if (isOK) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("id", course.id);
                        json.put("userId", userId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    // The id goes both into the destroy URL, parsed from its string form to an
                    // int, and into the body.
                    postChange(PFInterface.courseDestroy(Integer.valueOf(course.id)), json, "课程已删除");
                }
            }
        });
    }

    private PFLessonsActivity.Course courseAt(int position) {
        int index = position - mListView.getRefreshableView().getHeaderViewsCount();
        // The header count is taken off the position; with two header views, position 2 maps to
        // course 0. Headers and positions past the list give null.
        return index < 0 || index >= mPage.dataArray.size() ? null : mPage.dataArray.get(index);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PFLessonsActivity.Course course = courseAt(position);
        if (course != null) {
            editCourse(course);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        PFLessonsActivity.Course course = courseAt(position);
        if (course != null) {
            deleteCourse(course);
        }
        // Returning true even when no course was hit consumes the long press, so no item click
        // follows it.
        return true;
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // The header's right button opens the form with no course, which is the add case.
        editCourse(null);
    }

    private class CourseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            PFLessonsActivity.LessonHolder holder;
            // A row without a holder tag is inflated anew, so only rows built here are reused.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(PFLessonManageActivity.this).inflate(R.layout.list_item_pf_lesson, null);
                holder = new PFLessonsActivity.LessonHolder();
                holder.title = (TextView) convertView.findViewById(R.id.pf_lesson_title);
                holder.price = (TextView) convertView.findViewById(R.id.pf_lesson_price);
                holder.content = (TextView) convertView.findViewById(R.id.pf_lesson_content);
                convertView.setTag(holder);
            } else {
                holder = (PFLessonsActivity.LessonHolder) convertView.getTag();
            }
            PFLessonsActivity.Course course = mPage.dataArray.get(position);
            holder.title.setText(course.title);
            // The price is shown as the server's text followed by the yuan sign.
            holder.price.setText(course.price + "元");
            holder.content.setText(course.content);
            return convertView;
        }
    }
}
