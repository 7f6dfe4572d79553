/*
 * Lets the user edit a group's name and saves it to the server. createActivity packs the group id
 * and current name into extras; onCreate reads the id and initViews prefills the field. Tapping
 * the header's right button checks the trimmed text, keeps it in newName and posts it. On success
 * onRequestSuccess hands newName back to the caller and closes the screen. On failure the screen
 * stays open for another try.
 */
package com.jalritec.ychmusic.activity2.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renames a group through /group/modify. On success the new name goes back under "name" with
 * RESULT_OK, and NOTIFICATION_GROUP_NOTICE_ADD makes PFGroupInfoActivity reload the group.
 */
public class PFGroupNameEditActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {

    /**
     * The extra keys are private, so callers must build the intent through createActivity.
     */
    private static final String GROUP_ID = "GROUP_ID";
    private static final String GROUP_NAME = "GROUP_NAME";

    private PFHeader mHeaderLayout;
    private EmojiEditText mEditText;
    private int groupId;
    private String newName;

    public static Intent createActivity(Context context, int gid, String name) {
        Intent intent = new Intent();
        intent.setClass(context, PFGroupNameEditActivity.class);
        intent.putExtra(GROUP_ID, gid);
        intent.putExtra(GROUP_NAME, name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves groupId at 0, and that value is still sent with the save request.
        groupId = getIntent().getIntExtra(GROUP_ID, 0);
        setContentView(R.layout.activity_pf_group_name_edit);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.group_name_header);
        mHeaderLayout.setDefaultTitle("群名称", "");
        mHeaderLayout.getmRightBtn().setText("保存");
        mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
        mEditText = (EmojiEditText) findViewById(R.id.group_name_input);
        String name = getIntent().getStringExtra(GROUP_NAME);
        if (!TextUtils.isEmpty(name)) {
            mEditText.setText(name);
            // Puts the caret after the prefilled name so typing appends to it.
            mEditText.setSelection(mEditText.getText().length());
        }
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
    }

    @Override
    public void onRightClicked() {
        // The text is kept in a field because onRequestSuccess returns exactly this value.
        // Trimming means input made only of spaces counts as empty and is rejected.
        newName = mEditText.getText().toString().trim();
        if (TextUtils.isEmpty(newName)) {
            showAlertDialog("提示", "请输入群名称");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("groupId", groupId);
            json.put("name", newName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The loading dialog opened here is dismissed in both request callbacks.
        showLoadingDialog("保存中");
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, PFInterface.groupModifyUrl(),
                json.toString(), "freshRequestTag", this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String result, String url) {
        dismissLoadingDialog();
        try {
            JSONObject json = new JSONObject(result);
            int errorCode = json.optInt("errorCode");
            if (errorCode == 0) {
                showCustomToast("保存成功");
                // The broadcast is sent only on success, before the result is set and the screen
                // finishes.
                sendBroadcast(new Intent("NOTIFICATION_GROUP_NOTICE_ADD"));
                Intent data = new Intent();
                data.putExtra("name", newName);
                setResult(RESULT_OK, data);
                finish();
            } else if (errorCode != 5) {
                // errorCode 5 already shows errorDetail in a dialog.
                showCustomToast(json.optString("errorDetail"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that cannot be parsed is routed to onRequestFailed, which dismisses the
            // dialog and shows the generic failure toast while the screen stays open.
            onRequestFailed(request, url);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        dismissLoadingDialog();
        showCustomToast("保存失败，请稍后重试");
    }

    @Override
    public void onLeftClicked() {
        finish();
    }
}
