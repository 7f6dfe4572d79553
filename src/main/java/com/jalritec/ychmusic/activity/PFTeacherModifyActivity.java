/*
 * An Android screen where the logged-in user fills in a teacher certification: subjects, WeChat
 * id, years of teaching, front and back ID photos and extra certificate photos. A delayed refresh
 * first GETs the stored certification, and onRequestSuccess loads it into the shared Certification
 * object, the certificates list and the status header. The adapter then draws fixed rows from
 * string arrays and hands three of its EditTexts back to the activity for validation and submit.
 * Submitting validates the form, then chains uploads (front ID, back ID, certificate photos)
 * before onUploadComplete POSTs the JSON. The changed flag, set by edits and by returned photo
 * picks, decides whether leaving asks to confirm discarding.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.config.AppConstants;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.qiniu.Conf;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * The activity itself is the callback for the GET of the current certification; the submit POST in
 * onUploadComplete uses its own anonymous callback instead.
 */
public class PFTeacherModifyActivity extends BaseActivity implements
		PFHeader.PFHeaderListener, PullToRefreshBase.OnRefreshListener<ListView>,
		AdapterView.OnItemClickListener, RoboSpiceInterface {

	private static final String TAG = "PFTeacherModifyActivity";
	/**
	 * Intent extra key for the launch mode; isRegisterMode compares its value with REGIST_MODE.
	 */
	private static final String MODE = "MODE";
	private PFHeader mHeaderLayout;
	private PullToRefreshListView mListView;
	private TeacherModifyAdapter mAdapter;

	private EditText tagsEditText;
	private EditText wxEditText;
	private EditText periodEditText;
	HashMap<Integer, String> hashMap = new HashMap<Integer, String>();

	private String protocolString = "";
	/**
	 * Each entry is either a local path containing ".jpg" for a newly picked photo or an id
	 * returned by the server; a successful upload swaps the path for its id at the same index.
	 */
	public ArrayList<String> certificates = new ArrayList<String>();
	private CheckBox protocalCheck = null;
	private Button applyButton = null;
	/**
	 * Starts with empty-string fields (teach_age "0") so the isEmpty and equals checks work before
	 * the first load; replaced by the server's copy after each successful GET or submit.
	 */
	private Certification certification = new Certification();
	/**
	 * Newly picked ID photo paths; an empty path means the stored id_card_f or id_card_b is kept.
	 * Both are cleared after each successful load.
	 */
	public String id_f_path = "";
	public String id_b_path = "";
	/**
	 * Number of certificate uploads still running; each successful callback decrements it, and the
	 * one that reaches zero sends the submit.
	 */
	private int preUploadNum = 0;

	private TextView agreementLinkTextView = null;
	private HtmlView remarkTextView = null;

	private ImageView statusIcon = null;
	private TextView statusTextReject = null;
	private TextView statusTextAccept = null;

	/**
	 * Request codes that onActivityResult uses to tell the ID picker result from the certificate
	 * picker result.
	 */
	private int REQUEST_ID_PIC = 1;
	private int REQUEST_MORE_PHOTOS = 2;

	private String mAgreementVersion;
	private String mAgreementLink;
	private String mTips;
	/**
	 * Text typed into the three edit fields, saved before another screen opens so getView can
	 * restore it over the stored values when rows are rebound; cleared after a successful submit.
	 */
	private String tmp_tags = "";
	private String tmp_wx = "";
	private String tmp_age = "";
	/**
	 * Result returned when leaving by the left button or back key; becomes RESULT_OK after a
	 * successful submit.
	 */
	private int resultcode = 0;

	public static final String REGIST_MODE = "REGIST_MODE";

	/**
	 * Result code used to leave in register mode, whether by skipping, pressing back or confirming
	 * the success dialog.
	 */
	public static final int requestCodeComplete = 500;

	/**
	 * photoChanged is reported by the certificate screen; changed drives both the "no
	 * modification" check and the discard confirmation.
	 */
	boolean photoChanged = false;
	private boolean changed = false;

	/**
	 * Passing REGIST_MODE as mode gives the register flow, where the header shows a skip button
	 * and hides the back button.
	 */
	public static Intent createActivity(Context context, String mode) {
		Intent intent = new Intent(context, PFTeacherModifyActivity.class);
		intent.putExtra(MODE, mode);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_modify);

		// The uploader must exist before any ID upload; the field it fills is declared further
		// down.
		uploadManager = Conf.uploadManager();
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		// Outside register mode only the left back button shows; in register mode the right button
		// becomes a skip and the back button is hidden.
		if (!isRegisterMode()) {
			mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		} else {
			mHeaderLayout.getmRightBtn().setText("跳过");
			mHeaderLayout.getmLeftBtn().setVisibility(View.GONE);
		}
		mHeaderLayout.setDefaultTitle("老师认证", "");
		mHeaderLayout.setListener(this);
		mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);

		mAdapter = new TeacherModifyAdapter();
		mListView.setAdapter(mAdapter);

		// The status header above the rows shows either the accepted icon or a reject or pending
		// text; both texts start hidden until a load picks one.
		View head = getLayoutInflater()
				.inflate(R.layout.common_status_header, null);
		AbsListView.LayoutParams headParams = new AbsListView.LayoutParams(
				ListView.LayoutParams.MATCH_PARENT,
				ListView.LayoutParams.WRAP_CONTENT);
		head.setLayoutParams(headParams);
		mListView.getRefreshableView().addHeaderView(head);

		// The footer holds the agreement checkbox, the submit button, the agreement link and the
		// HTML tips view.
		View foot = getLayoutInflater().inflate(R.layout.upload_foot_layout,
				null);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				ListView.LayoutParams.MATCH_PARENT,
				ListView.LayoutParams.WRAP_CONTENT);
		foot.setLayoutParams(params);
		mListView.getRefreshableView().addFooterView(foot);
		protocalCheck = (CheckBox) foot.findViewById(R.id.has_read);
		applyButton = (Button) foot.findViewById(R.id.upload_button);
		applyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onApplyButton();
			}
		});
		agreementLinkTextView = (TextView) foot.findViewById(R.id.text_protocol);
		agreementLinkTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed text is saved first because onResume rebinds the rows, and getView
				// would otherwise refill them from the stored certification.
				tmp_tags = tagsEditText.getText().toString();
				tmp_wx = wxEditText.getText().toString();
				tmp_age = periodEditText.getText().toString();
				Intent intent_activity = WebViewActivity.createActivity(PFTeacherModifyActivity.this, mAgreementLink);
				startActivity(intent_activity);
			}
		});

		remarkTextView = (HtmlView) foot.findViewById(R.id.modify_remark);

		statusIcon = (ImageView) head.findViewById(R.id.status_icon);
		statusTextAccept = (TextView) head
				.findViewById(R.id.status_text_accept);
		statusTextReject = (TextView) head
				.findViewById(R.id.status_text_reject);

		statusTextAccept.setVisibility(View.GONE);
		statusTextReject.setVisibility(View.GONE);
	}

	/**
	 * True only when the MODE extra is present and equal to REGIST_MODE; without the extra the
	 * screen is in normal edit mode.
	 */
	private boolean isRegisterMode() {
		return getIntent().hasExtra(MODE) ? getIntent().getExtras()
				.getString(MODE).equals(REGIST_MODE) : false;
	}

	@Override
	protected void initEvents() {
		// The first load waits LIST_DELAY_LOAD_TIME so the refresh indicator is shown on an
		// already laid-out list.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mListView.setRefreshing();
				// the served PullToRefresh does not call the refresh listener from setRefreshing
				onRefresh(mListView);
			}
		}, AppConstants.LIST_DELAY_LOAD_TIME);
	}

	/**
	 * The response arrives at this activity's onRequestSuccess or onRequestFailed; pull-to-refresh
	 * and a successful submit both call this.
	 */
	private void loadModifyState() {
		String url = PFInterface
				.teacherCertificationUrl(AccountInfoManager.sharedManager()
						.loginUserId());
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
				url, false, "", 0, this));
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: agreement, front ID, back ID,
	 * subjects, WeChat. Each of the last four passes with either new input or the value already
	 * stored.
	 */
	private void onApplyButton() {
		if (!protocalCheck.isChecked()) {
			showCustomToast("请先阅读申请协议");
		} else {
			Log.i(TAG, "array size = " + certificates.size());

			// For example, with a stored id_card_f and no new pick, id_f_path is "" but the stored
			// id is not, so the front-ID check passes.
			if (id_f_path.isEmpty()
					&& certification.id_card_f.isEmpty()) {
				showCustomToast("请选择身份证正面照");
			} else if (id_b_path.isEmpty()
					&& certification.id_card_b.isEmpty()) {
				showCustomToast("请选择身份证反面照");
			} else if (tagsEditText.getText().toString().isEmpty() && certification.teach_tags.isEmpty()) {
				showCustomToast("请填写教学科目");
			} else if (wxEditText.getText().toString().isEmpty() && certification.wx_id.isEmpty()) {
				showCustomToast("请填写微信号");
			} else {

				if (certification != null) {
					// The flag is recomputed from scratch here: a new photo path, text that
					// differs from the stored value, a different teaching age, or a change
					// reported by the certificate screen.
					changed = false; // 赋初值为false

					if (id_f_path.contains(".jpg") || id_b_path.contains(".jpg"))
						changed = true;
					if (!tagsEditText.getText().toString()
							.equals(certification.teach_tags))
						changed = true;
					if (!wxEditText.getText().toString()
							.equals(certification.wx_id))
						changed = true;
					// Ages are compared as integers, so typed "05" equals stored "5". An empty
					// field never counts as a change, and unparseable text becomes -1, which
					// counts as a change and then fails the range check below.
					if (!periodEditText.getText().toString().isEmpty()) {
						int textInt = parseAge(periodEditText.getText()
								.toString());
						int ageInt = Integer.valueOf(certification.teach_age);

						if (textInt != ageInt) {
							changed = true;
						}
					}
					if (photoChanged)
						changed = true;

					if (changed == false) {
						showCustomToast("无任何修改");
						return;
					}
				}

				// A non-empty age must lie in 1..99; 0, negatives, unparseable text (-1) and 100
				// or more are rejected. An empty field skips the check and teachAge is left out of
				// the request.
				if ((!periodEditText.getText().toString().isEmpty() && parseAge(
						periodEditText.getText().toString()) <= 0)
						|| (!periodEditText.getText().toString().isEmpty() && parseAge(
								periodEditText.getText().toString()) > 99)) {
					showCustomToast("教龄范围在 0 ~ 99 内");
				} else {
					// The chain begins at the first step with work to do, and each step's success
					// callback starts the next: front ID, back ID, certificates, then submit. Only
					// paths containing ".jpg" count as new files.
					showLoadingDialog("上传图片");
					if (!id_f_path.isEmpty() && id_f_path.contains(".jpg"))
						uploadFrontId(id_f_path);
					else if (!id_b_path.isEmpty() && id_b_path.contains(".jpg"))
						uploadBackId(id_b_path);
					else if (certificates.size() > 0)
						uploadOtherPhotos();
					else
						onUploadComplete();
				}
			}
		}
	}

	/**
	 * Returns -1 for text that is not an integer, such as "abc", so callers treat it as out of
	 * range.
	 */
	private int parseAge(String text) {
		try {
			return Integer.valueOf(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Shared uploader for the two ID photos, assigned in onCreate.
	 */
	private UploadManager uploadManager;

	/**
	 * Reads the whole file into memory and uploads the bytes with a token from Conf.getToken; on
	 * success the returned "id" becomes certification.id_card_f and the chain continues.
	 */
	private void uploadFrontId(String path) {
		HashMap<String, String> param = new HashMap<String, String>();
		UploadOptions uploadOptions = new UploadOptions(null, "image/jpeg",
				true, null, null);
		String pid = path;
		Log.i("qiniu", "workImagePath = " + pid);

		// only a path that is not a numeric id gets uploaded
		try {
			// Integer.valueOf succeeds only for a numeric id, and then no upload or next step
			// runs. Callers only pass paths containing ".jpg", which never parse.
			int id = Integer.valueOf(pid);
		} catch (Exception e) {
			String filename = "";
			String mUploadToken = Conf.getToken(filename);
			File file = new File(pid);
			if (file.exists()) {
				Log.i("qiniu", "record File Exists");
			}
			byte[] data = getBytesFromFile(file);

			uploadManager.put(data, null, mUploadToken,
					new UpCompletionHandler() {
						public void complete(String key, ResponseInfo info,
								JSONObject response) {
							Log.i("qiniu", info.toString());
							if (info.isOK()) {
								Log.i("qiniu", response.toString());
								// onUploadComplete sends this stored id as idCardF.
								certification.id_card_f = response.optString("id");

								if (!id_b_path.isEmpty() && id_b_path.contains(".jpg")) {
									uploadBackId(id_b_path);
								} else if (certificates.size() > 0) {
									uploadOtherPhotos();
								} else {
									onUploadComplete();
								}
							} else {
								// A failed upload ends the chain: the loading dialog closes and
								// nothing is submitted.
								dismissLoadingDialog();
								showCustomToast("图片上传失败,请稍后重试");
							}
						}
					}, uploadOptions);
		}
	}

	/**
	 * Works like uploadFrontId but stores the id in id_card_b, continues with certificates or the
	 * submit, and reports failure with an alert dialog.
	 */
	private void uploadBackId(String path) {
		HashMap<String, String> param = new HashMap<String, String>();
		UploadOptions uploadOptions = new UploadOptions(null, "image/jpeg",
				true, null, null);
		String pid = path;
		Log.i("qiniu", "workImagePath = " + pid);
		// only a path that is not a numeric id gets uploaded
		try {
			int id = Integer.valueOf(pid);
		} catch (Exception e) {
			String filename = "";
			String mUploadToken = Conf.getToken(filename);
			File file = new File(pid);
			if (file.exists()) {
				Log.i("qiniu", "record File Exists");
			}
			byte[] data = getBytesFromFile(file);

			uploadManager.put(data, null, mUploadToken,
					new UpCompletionHandler() {
						public void complete(String key, ResponseInfo info,
								JSONObject response) {
							Log.i("qiniu", info.toString());
							if (info.isOK()) {
								Log.i("qiniu", response.toString());
								certification.id_card_b = response.optString("id");

								if (certificates.size() > 0) {
									uploadOtherPhotos();
								} else {
									onUploadComplete();
								}
							} else {
								showAlertDialog("提示", "图片上传失败");
								dismissLoadingDialog();
							}
						}
					}, uploadOptions);
		}
	}

	/**
	 * Starts one upload per certificate entry that contains ".jpg" without waiting for the
	 * previous one, uploading straight from the file path; entries already holding server ids are
	 * skipped.
	 */
	private void uploadOtherPhotos() {
		showLoadingDialog("上传照片");
		preUploadNum = 0;
		UploadManager uploadManager = Conf.uploadManager();
		HashMap<String, String> param = new HashMap<String, String>();
		UploadOptions uploadOptions = new UploadOptions(null, "image/jpeg",
				true, null, null);

		for (int i = 0, n = certificates.size(); i < n; i++) {
			String pid = certificates.get(i);

			if (pid.contains(".jpg")) {
				// only a path that is not a numeric id gets uploaded
				try {
					int id = Integer.valueOf(pid);
				} catch (Exception e) {
					final int index = i;
					// The counter goes up before each put, so each callback's decrement matches
					// one upload that was started.
					preUploadNum++;
					String filename = "";
					String mUploadToken = Conf.getToken(filename);

					uploadManager.put(pid, null, mUploadToken,
							new UpCompletionHandler() {
								public void complete(String key,
										ResponseInfo info, JSONObject response) {
									Log.i("qiniu", info.toString());
									if (info.isOK()) {
										Log.i("qiniu", response.toString());
										// index is captured for each loop pass, so the id replaces
										// the path it came from. For example, ["a.jpg","15"]
										// becomes ["<new id>","15"].
										certificates.remove(index);
										certificates.add(index,
												response.optString("id"));

										preUploadNum--;
										// With two new photos the count goes 2, 1, 0, and only the
										// second callback to finish sends the submit.
										if (preUploadNum <= 0) {
											dismissLoadingDialog();
											onUploadComplete();
										}
									} else {
										// A failed upload does not decrement the count, so it
										// stays above zero and no submit follows from this round.
										dismissLoadingDialog();
										showCustomToast("图片上传失败,请稍后重试");
									}
								}
							}, uploadOptions);
				}
			}
		}

		// Nothing needed uploading, so the submit goes out at once.
		if (preUploadNum == 0)
			onUploadComplete();
	}

	/**
	 * Reads the file in 1000-byte chunks into memory; returns null for a null file or on any
	 * IOException, such as a missing file.
	 */
	public static byte[] getBytesFromFile(File f) {
		if (f == null) {
			return null;
		}
		try {
			FileInputStream stream = new FileInputStream(f);
			ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
			byte[] b = new byte[1000];
			int n;
			while ((n = stream.read(b)) != -1)
				out.write(b, 0, n);
			stream.close();
			out.close();
			return out.toByteArray();
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Builds the request from the current field text, the stored ID ids and the certificates list,
	 * then POSTs it to the apply URL for the logged-in user.
	 */
	private void onUploadComplete() {
		dismissLoadingDialog();
		String url = PFInterface.teacherApplyUrl(AccountInfoManager
				.sharedManager().loginUserId());
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", AccountInfoManager.sharedManager()
					.loginUserId());
			jsonObject.put("teachTags", tagsEditText.getText().toString());
			jsonObject.put("idCardF", certification.id_card_f);
			jsonObject.put("idCardB", certification.id_card_b);
			jsonObject.put("wxId", wxEditText.getText().toString());
			if (!periodEditText.getText().toString().isEmpty())
				jsonObject.put("teachAge", periodEditText.getText().toString());
			// Certificates are joined with commas, e.g. ["12","34"] becomes "12,34"; an empty list
			// falls back to the stored more_photos string.
			if (certificates.size() > 0) {
				String morePhotosStr = certificates.get(0);

				if (certificates.size() > 1) {
					for (int i = 1, n = certificates.size(); i < n; i++) {
						morePhotosStr = morePhotosStr + ","
								+ certificates.get(i);
					}
				}
				jsonObject.put("morePhotos", morePhotosStr);
			} else {
				jsonObject.put("morePhotos", certification.more_photos);
			}
			jsonObject.put("agreementVersion", mAgreementVersion);
			// The certification id is sent only while the stored status is APPLY.
			if (certification.status != null && certification.status.equals("APPLY")) {
				jsonObject.put("id", certification.id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = jsonObject.toString();
		Log.i("RoboSpice", "data = " + data);

		if (data.equals("")) {
			showCustomToast("数据生成错误");
		} else {
			showLoadingDialog("保存中");
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
					url, data, "", new RoboSpiceInterface() {

						@Override
						public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
							Log.i(TAG, msg);
							try {
								JSONObject jObject = new JSONObject(msg);
								int errorCode = jObject.optInt("errorCode");
								if (errorCode == 0) {
									Gson gson = new Gson();
									
									// On success the server's certification replaces the local
									// one, and certificates are rebuilt from its comma-separated
									// more_photos.
									if (!jObject.isNull("certification")) {
										certification = gson.fromJson(jObject.optJSONObject("certification").toString(), new TypeToken<Certification>() {
										}.getType());
									}
									certificates.clear();
									if (certification.more_photos != null) {
										String[] strs = certification.more_photos.split(",");
										Collections.addAll(certificates, strs);
										Log.i(TAG,"certificates size = "+ certificates.size());

										for (int i = 0; i < certificates.size(); i++) {
											String item = certificates.get(i);
											if (item == null || item.isEmpty()) {
												certificates.remove(i);
											}
										}
									}
									// Clearing the saved text and the change flags lets the rows
									// show the reloaded values, and leaving no longer asks for
									// confirmation.
									tmp_tags = "";
									tmp_wx = "";
									tmp_age = "";
									photoChanged = false;
									changed = false;

									// Reloads so the status header reflects the new application.
									loadModifyState();
									resultcode = Activity.RESULT_OK;

									// In register mode the screen closes with requestCodeComplete
									// once the dialog button is pressed; otherwise it stays open.
									if (isRegisterMode()) { // 如果是REGIST模式
										showSingleButtonDialog("资料上传成功,等待审核", "如需修改,请到“我”-老师认证,", new CustomDialogInterface() {
											@Override
											public void onClick(View v) {
												setResult(requestCodeComplete);
												finish();
											}
										});
									} else {
										showCustomToast("提交成功");
									}
								} else {
									showCustomToast("提交失败");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							dismissLoadingDialog();
						}

						@Override
						public void onRequestFailed(RoboSpiceInstance request, String url) {
							dismissLoadingDialog();
							showCustomToast("提交失败");
						}
					}));
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		loadModifyState();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The value in position - 1 is one more than the adapter row: case 2 is adapter row 1 (ID
		// photos) and case 6 is adapter row 5 (certificates), the same rows getView gives an
		// arrow.
		Log.i(TAG, "onItemClick -> " + position);
		Intent intent;
		// Typed text is saved so it survives the return from the picker screens.
		tmp_tags = tagsEditText.getText().toString();
		tmp_wx = wxEditText.getText().toString();
		tmp_age = periodEditText.getText().toString();

		switch (position - 1) {
		case 2:
			// Newly picked local paths take precedence over stored server ids, so the picker opens
			// with the latest choice.
			String path_f = "", path_b = "";
			if (certification.id_card_f != null)
				path_f = certification.id_card_f;
			if (certification.id_card_b != null)
				path_b = certification.id_card_b;
			if (!id_f_path.isEmpty())
				path_f = id_f_path;
			if (!id_b_path.isEmpty())
				path_b = id_b_path;

			intent = PFUploadIDActivity.createIntent(this, path_f, path_b);
			startActivityForResult(intent, REQUEST_ID_PIC);
			break;
		case 6:
			String[] string = new String[certificates.size()];
			intent = PFUploadCertificateActivity.createIntent(this, certificates.toArray(string));
			startActivityForResult(intent, REQUEST_MORE_PHOTOS);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled picker leaves every field as it was.
		if (resultCode == Activity.RESULT_OK) {

			// Each side is overwritten only if the picker returned it, so an earlier pick for the
			// other side is kept.
			if (requestCode == REQUEST_ID_PIC) {
				if (data.getStringExtra("path_f") != null) {
					id_f_path = data.getStringExtra("path_f");
				}
				if (data.getStringExtra("path_b") != null) {
					id_b_path = data.getStringExtra("path_b");
				}
				// picked photos are a change that leaving asks to discard
				changed = true;
				checkApplyButton();
			} else if (requestCode == REQUEST_MORE_PHOTOS) {
				String morePhotos = data.getStringExtra("morePhotos");
				photoChanged = data.getBooleanExtra("photoChanged", false);
				if (photoChanged) {
					changed = true;
				}
				String[] strs = morePhotos.split(",");
				certificates.clear();
				for (int i = 0; i < strs.length; i++) {
					certificates.add(strs[i]);
				}
			}

			// Rebinding updates the ID count and the certificate subtitle to the new choices.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLeftClicked() {
		if(changed == false) {

			setResult(resultcode);
			finish();
		} else {
			
			showAlertDialog("提示", "确定要放弃吗？", new OnEnsureListener() {
				@Override
				public void ensure(boolean isEnsure) {
					if (isEnsure) {
						setResult(resultcode);
						finish();
					}
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rt;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			onLeftClicked();
			rt = true;
		} else
			rt = super.onKeyDown(keyCode, event);
		
		return rt;
	}

	@Override
	public void onRightClicked() {
		if (isRegisterMode()) {
			if(changed == false) {
				setResult(requestCodeComplete);
				finish();
			} else {
				showAlertDialog("提示", "确定要放弃吗？", new OnEnsureListener() {

					@Override
					public void ensure(boolean isEnsure) {
						if (isEnsure) {
							setResult(requestCodeComplete);
							finish();
						}
					}
				});
			}
		}
	}

	/**
	 * Gson fills this from the server's certification object, matching JSON keys to these
	 * snake_case field names; with a no-arg constructor, these initial values remain for absent
	 * keys.
	 */
	public static class Certification implements Serializable {
		public String id = "";
		public String user_id = "";
		public String teach_tags = "";
		public String id_card_f = "";
		public String id_card_b = "";
		public String wx_id = "";
		/**
		 * A string holding an integer; onApplyButton and getView parse it with Integer.valueOf.
		 */
		public String teach_age = "0";
		public String more_photos = "";
		public String remark = "";
		public String review_remark = "";
		public String status = "";
		public String agreement_version = "";
		public String create_time = "";
	}

	@Override
	public void onBackPressed() {
		if (isRegisterMode()) {
			if(changed == false) {
				setResult(requestCodeComplete);
				finish();
			} else {
				showAlertDialog("提示", "确定要放弃吗？", new OnEnsureListener() {

					@Override
					public void ensure(boolean isEnsure) {
						if (isEnsure) {
							setResult(requestCodeComplete);
							finish();
						}
					}
				});
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
		Log.i(TAG, "url = " + url);
		Log.i(TAG, "msg = " + msg);
		try {
			JSONObject jObject = new JSONObject(msg);
			int errorCode = jObject.optInt("errorCode");
			if (errorCode == 0) {

				// The same tips text is stored in both protocolString and mTips.
				if (!jObject.isNull("tips"))
					protocolString = jObject.getString("tips");
				
				Gson gson = new Gson();
				if (!jObject.isNull("certification")) {
					certification = gson.fromJson(jObject.optJSONObject("certification").toString(), new TypeToken<Certification>() {
					}.getType());
				}
				if (!jObject.isNull("tips")) {
					mTips = jObject.optString("tips");
				}
				if (!jObject.isNull("agreement_version")) {
					mAgreementVersion = jObject.optString("agreement_version");
				}
				if (!jObject.isNull("agreement_link")) {
					mAgreementLink = jObject.optString("agreement_link");
				}
				certificates.clear();
				if (certification.more_photos != null) {
					String[] strs = certification.more_photos.split(",");
					Collections.addAll(certificates, strs);
					Log.i(TAG,"certificates size = " + certificates.size());

					// The i-- re-examines the index after a removal so adjacent empty entries are
					// all dropped; e.g. "12,,34" gives ["12","34"], and "" gives an empty list.
					for (int i = 0; i < certificates.size(); i++) {
						String item = certificates.get(i);
						if (item == null || item.isEmpty()) {
							certificates.remove(i);
							i--;
						}
					}
				}

				// Tips arrive HTML-escaped and are unescaped before HtmlView renders them.
				if (mTips != null) {
					String reason = "";
					reason += mTips;
					remarkTextView.loadHtml(StringEscapeUtils.unescapeHtml4(reason));
				}

				// ACCEPTED locks the form: rows no longer open pickers, the submit button and
				// checkbox are disabled, and only the icon shows. getView also disables the edit
				// fields for this status.
				if (certification.status.equals("ACCEPTED")) {
					mListView.setOnItemClickListener(null);
					applyButton.setEnabled(false);
					protocalCheck.setEnabled(false);
					protocalCheck.setChecked(true);
					statusIcon.setVisibility(View.VISIBLE);
					statusTextAccept.setVisibility(View.GONE);
					statusTextReject.setVisibility(View.GONE);
				} else if (certification.status.equals("REJECTED")) {
					if (certification.review_remark != null) {
						String reason = "";
						reason = certification.review_remark;
						statusTextReject.setText(reason);
						statusIcon.setVisibility(View.GONE);
						statusTextAccept.setVisibility(View.GONE);
						statusTextReject.setVisibility(View.VISIBLE);
					}
				} else if (certification.status.equals("APPLY")) {
					String reason = "";
					reason += "认证申请中";
					statusTextAccept.setText(reason);
					statusIcon.setVisibility(View.GONE);
					statusTextAccept.setVisibility(View.VISIBLE);
					statusTextReject.setVisibility(View.GONE);
				}

				// Picked paths are cleared because the loaded ids are now current; unsent picks
				// are dropped.
				id_f_path = "";
				id_b_path = "";
			} else {
				Log.i(TAG, "errorDetail");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mListView.onRefreshComplete();
		mAdapter.notifyDataSetChanged();
		checkApplyButton();
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String url) {

		// A failed load only stops the refresh indicator; the form keeps its current state.
		mListView.onRefreshComplete();
	}

	/**
	 * Rows are fixed by the teacher_modify_string array, and subString supplies each row's hint or
	 * subtitle at the same index. By index: 0 and 4 are grey labels, 1 ID photos, 2 subjects, 3
	 * WeChat, 5 certificates, 6 teaching years, and any other index becomes a plain edit row.
	 */
	class TeacherModifyAdapter extends BaseAdapter {

		String[] itemsString = getResources().getStringArray(R.array.teacher_modify_string);
		String[] subString = getResources().getStringArray(R.array.teacher_modify_empty_string);
		LayoutInflater mInflater;

		public TeacherModifyAdapter() {
			mInflater = LayoutInflater.from(PFTeacherModifyActivity.this);
		}

		@Override
		public int getCount() {
			return itemsString.length;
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
			TeacherModifyItemHolder holder;

			// A recycled view carries its holder as the tag; a new view is inflated only when none
			// is available.
			if (convertView != null && convertView.getTag() != null) {
				holder = (TeacherModifyItemHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.list_teacher_modify_edit,null);

				holder = new TeacherModifyItemHolder();
				convertView.setTag(holder);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				holder.editText = (EditText) convertView.findViewById(R.id.edit);
				// The watcher is added only when a view is created, so each EditText gets it once.
				holder.editText.addTextChangedListener(mTextWatcher);
			}

			holder.title.setText(itemsString[position]);
			holder.subTitle.setTextColor(getResources().getColor(R.color.gray_light));
			holder.title.setTypeface(Typeface.DEFAULT);
			holder.title.setTextColor(getResources().getColor(R.color.body_text_2));

			switch (position) {
			case 0:
			case 4: // empty
				holder.title.setTextColor(getResources().getColor(R.color.gray_light));
				break;
			case 1: // id
				holder.arrow.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.selector_list_item);
				holder.subTitle.setText(subString[position]);

				// Counts the sides present from either a stored id or a new path; e.g. a stored
				// front id plus a newly picked back path gives 已上传(2/2). With neither, the default
				// subtitle stays.
				if ((certification.id_card_b != null && !certification.id_card_b.isEmpty())
						|| (certification.id_card_f != null && !certification.id_card_f.isEmpty())
						|| !id_f_path.isEmpty() || !id_b_path.isEmpty()) {
					int i = 0;

					if ((certification.id_card_f != null && !certification.id_card_f.isEmpty()) || !id_f_path.isEmpty())
						i++;
					if ((certification.id_card_b != null && !certification.id_card_b.isEmpty()) || !id_b_path.isEmpty())
						i++;
					String sub = String.format("已上传(%d/2)", i);
					holder.subTitle.setText(sub);
					holder.subTitle.setTextColor(getResources().getColor(R.color.gray_light));
				}

				break;
			case 5: // certificate
				holder.arrow.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.selector_list_item);
				holder.subTitle.setText(subString[position]);
				if (certificates.size() > 0) {
					holder.subTitle.setText("已添加");
					holder.subTitle.setTextColor(getResources().getColor(R.color.gray_light));
				}
				break;
			case 6:
				convertView.setBackgroundResource(R.drawable.selector_list_item);
				holder.subTitle.setVisibility(View.GONE);
				holder.editText.setVisibility(View.VISIBLE);
				holder.editText.setHint(subString[position]);
				holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);

				// The activity field now points at the view last bound for this row; onApplyButton
				// and onUploadComplete read the age from it.
				periodEditText = holder.editText;
				if (certification.status.equals("ACCEPTED")) {
					holder.editText.setEnabled(false);
				}
				// Only a positive stored age is filled in, so the default "0" leaves the hint
				// showing; a saved tmp_age overrides it.
				if (certification.teach_age != null
						&& Integer.valueOf(certification.teach_age) > 0) {
					holder.editText.setText(certification.teach_age);
				}
				if (!tmp_age.isEmpty()) {
					holder.editText.setText(tmp_age);
				}
				break;
			case 2: // tag
				convertView.setBackgroundResource(R.drawable.selector_list_item);
				holder.subTitle.setVisibility(View.GONE);
				holder.editText.setVisibility(View.VISIBLE);
				holder.editText.setHint(subString[position]);

				tagsEditText = holder.editText;
				if (certification.status.equals("ACCEPTED")) {
					holder.editText.setEnabled(false);
				}
				// Stored subjects are filled in first and saved typed text overrides them, so
				// edits survive a rebind; the WeChat row below follows the same order.
				if (certification.teach_tags != null) {
					holder.editText.setText(certification.teach_tags);
					holder.editText.setTextColor(getResources().getColor(R.color.body_text_2));
				}
				if(!tmp_tags.isEmpty()) {
					holder.editText.setText(tmp_tags);
				}
				break;
			case 3: // wx
				convertView.setBackgroundResource(R.drawable.selector_list_item);
				holder.subTitle.setVisibility(View.GONE);
				holder.editText.setVisibility(View.VISIBLE);
				holder.editText.setHint(subString[position]);
				wxEditText = holder.editText;

				if (certification.status.equals("ACCEPTED")) {
					holder.editText.setEnabled(false);
				}
				if (certification.wx_id != null) {
					holder.editText.setText(certification.wx_id);
					holder.editText.setTextColor(getResources().getColor(R.color.body_text_2));
				}
				
				if(!tmp_wx.isEmpty()) {
					holder.editText.setText(tmp_wx);
				}
				break;
			default:
				convertView.setBackgroundResource(R.drawable.selector_list_item);
				holder.subTitle.setVisibility(View.GONE);
				holder.editText.setVisibility(View.VISIBLE);
				holder.editText.setHint(subString[position]);
				break;
			}
			return convertView;
		}

	}

	/**
	 * Cached as each row view's tag so rebinding skips findViewById.
	 */
	class TeacherModifyItemHolder {
		TextView title;
		TextView subTitle;
		ImageView arrow;
		EditText editText;
	}

	@Override
	protected void onResume() {
		// Rebinding here redraws saved tmp_ text and any choices made on other screens.
		super.onResume();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The button is enabled only when both ID sides exist (new path or stored id) and the subject
	 * and WeChat fields are non-empty. Fields not yet bound (still null) do not block it.
	 */
	private void checkApplyButton() {
		boolean isEnable = true;
		if (id_f_path.isEmpty() && certification.id_card_f.isEmpty()) {
			isEnable = false;
		}
		if (id_b_path.isEmpty() && certification.id_card_b.isEmpty()) {
			isEnable = false;
		}
		if (tagsEditText != null && tagsEditText.getText().toString().isEmpty()) {
			isEnable = false;
		}
		if (wxEditText != null && wxEditText.getText().toString().isEmpty()) {
			isEnable = false;
		}

		applyButton.setEnabled(isEnable);
	}

	/**
	 * One watcher serves every row's EditText; afterTextChanged works out which field fired from
	 * the Editable it receives.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.d("dev_user", "onTextChanged is:" + " s is "+s + ",start is " + start + ",before is " + before + ",count is " + count);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			Log.d("dev_user", "beforeTextChanged is:"+ " s is "+s + ",start is " + start + ",count is " + count + ",after is " + after);
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Typing in a field (the focused one) away from its stored value is a change that
			// leaving asks to discard; the values the form fills in itself are not.
			for (EditText field : new EditText[] {tagsEditText, wxEditText, periodEditText}) {
				// The age is compared as text here, so typed "05" against stored "5" counts as a
				// change, unlike the numeric check in onApplyButton.
				String stored = field == tagsEditText ? certification.teach_tags
						: field == wxEditText ? certification.wx_id : certification.teach_age;
				// Comparing getText() to s by identity finds the one field whose Editable fired.
				if (field != null && field.getText() == s && field.isFocused() && !s.toString().equals(stored)) {
					changed = true;
				}
			}
			// Every text change, including the setText calls made while binding rows, rechecks the
			// submit button.
			checkApplyButton();
		}
	};
}
