/*
 * Lets the logged-in user pick a gender and a cropped portrait, uploads the image to Qiniu
 * storage, then posts both to the profile-modify endpoint. Tapping the portrait opens an action
 * sheet for camera or gallery. The picked image goes through CropHelper, and onPhotoCropped stores
 * the cropped file path in portraitPath. The submit button checks gender, then portrait, and calls
 * uploadPhoto, whose completion handler stores the returned id in portraitId and chains into
 * saveProfile. A successful response reloads the account data, sets the activity result and
 * finishes.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.qiniu.Conf;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.HashMap;

import org.hybridsquad.android.library.CropHandler;
import org.hybridsquad.android.library.CropHelper;
import org.hybridsquad.android.library.CropParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFCompleteInfoActivity extends BaseActivity implements
		PFHeader.PFHeaderListener, View.OnClickListener, RoboSpiceInterface,CropHandler {

	private PFHeader mHeaderLayout;
	private RadioGroup mRadioGroup;
	private Button mLoginBtn;
	final static String profileRequestTag = "profileRequestTag";
	/**
	 * Passed to setResult as the result code once the profile has been saved.
	 */
	public static final int requestCodeComplete = 200;
	private InstrumentedDraweeView photoImage;
	private String portraitId;
	private String portraitPath;
	/**
	 * Its uri is the crop output location that is shared by the capture intent, the bitmap decode
	 * in onPhotoCropped and the cache cleanup in onDestroy.
	 */
	CropParams mCropParams = new CropParams(MusicApplication.shareInstance());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete);
		initViews();
		initEvents();

	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.completeActivity_header);
		mHeaderLayout.setDefaultTitle("完善信息", "subtitlebsubtitle");
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mLoginBtn = (Button) findViewById(R.id.button_complete_activity_main);
		mRadioGroup = (RadioGroup) findViewById(R.id.radio_complete_activity);
		photoImage = (InstrumentedDraweeView) findViewById(R.id.image_complete_activity_portrait);
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.setListener(this);
		mLoginBtn.setOnClickListener(this);
		photoImage.setOnClickListener(this);
	}

	private void uploadPhoto() {
		showLoadingDialog("上传头像");
		UploadManager uploadManager = Conf.uploadManager();
		String key = "";
		HashMap<String, String> params = new HashMap<String, String>();
        // Uploads as image/jpeg with CRC checking on, and with no extra params, progress handler
        // or cancellation signal.
        UploadOptions option = new UploadOptions(null, "image/jpeg", true, null, null);
		String file = portraitPath;
		// 先判断头像是本地的还是网络的，网络的就不上传了
		try {
			// Integer.valueOf succeeds only for a decimal string such as "42". A cropped file path
			// throws, so control falls through to the upload.
			int id = Integer.valueOf(file).intValue();
			return;
		} catch (Exception e) {

		}

		String token = Conf.getToken(key);
		// No key is passed, so the stored object's name is not chosen here. The completion handler
		// is the only route to saveProfile.
		uploadManager.put(file, null, token, new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info, JSONObject res) {
				// res包含hash、key等信息，具体字段取决于上传策略的设置
				Log.i("qiniu", info.toString());
				if (info.isOK()) {
					Log.i("qiniu", res.toString());
					// The "id" field of the upload response becomes the portrait id that
					// saveProfile sends.
					portraitId = res.optString("id");
					saveProfile();
				} else {
					dismissLoadingDialog();
					showCustomToast("上传失败，请重试");
				}
			}

		}, option);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.image_complete_activity_portrait)
		{
			// 相机或者相册
			selectImage();
		}
		else
		{
			
			// getCheckedRadioButtonId returns -1 when nothing is checked, so isGender stays false
			// until one of the two buttons is chosen.
			int checkId = mRadioGroup.getCheckedRadioButtonId();

			boolean isGender = false;
			if(checkId == R.id.radiobutton_girl_complete_activity || checkId ==  R.id.radiobutton_boy_complete_activity)
			{
				isGender = true;
			}
			// Gender is checked before the portrait, so with both missing only the gender alert
			// shows. portraitPath is set only by onPhotoCropped.
			if (!isGender) {
				showAlertDialog("提示", "请设置性别");
			} else if (! TextUtils.isEmpty(portraitPath)) {
				uploadPhoto();
			} else {
				showAlertDialog("提示", "请上传头像");
			}
		}
	}

	@Override
	public void onLeftClicked() {
		finish();

	}

	@Override
	public void onRightClicked() {

	}

	private void saveProfile() {
		showLoadingDialog("正在上传,请稍后...");
		try {

			// onClick only gets here with one of the two radio buttons checked, so gender ends up
			// 0 for the girl button and 1 for the boy button.
			int gender = 1;

			int checkId = mRadioGroup.getCheckedRadioButtonId();
			if (checkId == R.id.radiobutton_girl_complete_activity) {
				gender = 0;
			}

			String saveUserUrl = PFInterface.userModifyProfileUrl();
			JSONObject data = new JSONObject();
			data.put("userId", AccountInfoManager.sharedManager().loginUserId());
			data.put("gender", gender);
			// portrait is sent as a number, while album carries the same id as a string. For
			// example, id "42" gives portrait 42 and album ["42"].
			data.put("portrait", Integer.valueOf(portraitId));
			JSONArray arr = new JSONArray();
			arr.put(portraitId);
			data.put("album", arr);

			Log.i("jsondata", "json:" + data.toString());

			RoboSpiceInstance reqeust = RoboSpiceManager.getInstance()
					.startPostRequest(this, saveUserUrl, data.toString(),
							profileRequestTag, this);
			putNetworkTask(reqeust);
		} catch (Exception e) {

		}
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request,
			String result, String errorDetail) {
		// The dialog is dismissed through runOnUiThread, so this callback may arrive off the main
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissLoadingDialog();
			}

		});

		try {
			JSONObject jsonObject = new JSONObject(result);
			// optInt returns 0 when errorCode is absent, so a response without it takes the
			// success branch.
			int errorCode = jsonObject.optInt("errorCode");
			if (errorCode == 0) {
				if (request.getTag().equalsIgnoreCase(profileRequestTag)) {
					AccountInfoManager.sharedManager().reloadUserProperty();
					AccountInfoManager.sharedManager().reloadUserProfile();
					AccountInfoManager.sharedManager()
							.saveAccountInfoWithLoadedUserInfo(jsonObject);
					// Only a response tagged profileRequestTag reloads the account and closes the
					// screen. A code of 5 returns without a toast, and any other code goes through
					// onRequestFailed.
					setResult(requestCodeComplete);
					finish();
				}
			}
			else if(errorCode == 5)
			{
				return;
			}
			else
			{
				onRequestFailed(request, errorDetail);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(request, errorDetail);
		}

	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String errorDetail) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissLoadingDialog();
				showCustomToast("网络请求失败，请稍后重试");
			}

		});

	}

	/**
	 * 选择照片
	 */
	private void selectImage() {
		// The style is applied to the activity theme before the sheet is built, so the sheet picks
		// it up.
		setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet
				.createBuilder(this, this.getSupportFragmentManager())
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles("拍照", "相册")
				.setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet,
							int index) {

						// Index 0 is the first other button (capture into mCropParams.uri) and
						// index 1 is the gallery. The cancel button does not reach this switch.
						switch (index) {
						case 0:
							Intent intent = CropHelper
									.buildCaptureIntent(mCropParams.uri);
							startActivityForResult(intent,
									128);
							break;
						case 1:
							startActivityForResult(
									CropHelper.buildGalleryIntent(mCropParams),
									129);
							break;
						default:
							break;
						}

					}

					@Override
					public void onDismiss(ActionSheet actionSheet,
							boolean isCancel) {

					}
				}).show();
	}

	// 要使用crop接口必须实现如下两个实现
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is handed to CropHelper, including the 128 and 129 requests started in
		// selectImage. It reports back through this class's CropHandler callbacks.
		CropHelper.handleResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		if (getCropParams() != null) {
			// Deletes the cached crop file at mCropParams.uri before the activity goes away.
			CropHelper.clearCachedCropFile(getCropParams().uri);
		}
		super.onDestroy();
	}

	@Override
	public void onPhotoCropped(Uri uri) {
		// CropHelper.decodeUriAsBitmap方法 处理图片兼容性问题
		photoImage.setImageBitmap(CropHelper.decodeUriAsBitmap(this,mCropParams.uri));
		portraitPath = uri.getPath();

	}

	@Override
	public void onCropCancel() {

	}

	@Override
	public void onCropFailed(String message) {

	}

	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	@Override
	public Activity getContext() {
		return this;
	}

}
