/*
 * Shows a sign-up form in a dialog-style activity and registers the user with the server. onCreate
 * wraps a SinupUI in a padded, centered LinearLayout and wires its commit button to regist. regist
 * checks the three fields in turn and shows an alert on the first failure. When all pass, it sends
 * the device's Android ID and the field values through BabyApi, with this activity as the
 * listener. onSendSuccess then stores the returned user id and closes the activity, or toasts the
 * server's error.
 */
package com.jalritec.pianolearn;

import android.app.AlertDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.db.UserInfoKeeper;
import com.jalritec.pianolearn.http.DownloadPublication;
import com.jalritec.pianolearn.http.Response;
import com.jalritec.pianolearn.http.api.BabyApi;
import com.jalritec.pianolearn.market.DialogActivity;
import com.jalritec.pianolearn.market.mode.ErrorInfo;
import com.jalritec.pianolearn.util.VerifyString;

import org.json.JSONObject;

public class SinupActivity extends DialogActivity implements DownloadPublication.myOnsendInfomationListener {

    EditText name;
    EditText password1;
    EditText password2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SinupUI ui = new SinupUI(this.getApplicationContext());
        name = ui.getName();
        password1 = ui.getInput1();
        password2 = ui.getInput2();
        LinearLayout main = new LinearLayout(this.getApplicationContext());
        main.setGravity(Gravity.CENTER);
        main.addView(ui, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setContentView(main, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // AppHelper converts the padding of 100 per side separately for width and height, so the
        // horizontal and vertical insets can differ.
        int p = AppHelper.scale2Ios_W(100);
        int q = AppHelper.scale2Ios_H(100);
        main.setPadding(p, q, p, q);

        ui.getCommit().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                regist();
            }
        });
    }


    protected void regist() {
        String m_name = name.getText().toString();
        // The second input is read as the email and the third as the password, matching the checks
        // below.
        String m_mail = password1.getText().toString();
        String m_code = password2.getText().toString();
        if (m_name == null || m_mail == null || m_code == null){
            new AlertDialog.Builder(this).setMessage(R.string.piano_text_regist_incorrect_data_complete).show();
        }else if(!VerifyString.isNameString(m_name)){
            new AlertDialog.Builder(this).setMessage(R.string.piano_text_regist_incorrect_nickname).show();
        }else if(!VerifyString.isEmailString(m_mail)){
            new AlertDialog.Builder(this).setMessage(R.string.piano_text_regist_incorrect_email).show();
        }else if(!VerifyString.isCodeString(m_code)){
            new AlertDialog.Builder(this).setMessage(R.string.piano_text_regist_incorrect_password).show();

        }else {
            // The fields are read again from the views here, and the request's result comes back
            // through this activity's listener methods.
            BabyApi.getInstance(this).excuteUserregisterUctWithMac(getDeviceId_2(), name.getText().toString(), password1.getText().toString(),password2.getText().toString(),this);
        }
    }

    private String getDeviceId_2() {
        // Reads the per-device Android ID from Settings.Secure, which is sent as the device
        // identifier in the registration request.
        String android_id = Settings.Secure.getString(getContentResolver(), "android_id");
        return android_id;
    }

    @Override
    public void onSendSuccess(Object obj) {
        try {
            // The same response is parsed twice: as an ErrorInfo for the error code, and as raw
            // JSON to read the new user's id.
            ErrorInfo<Long> result = ((Response) obj).asDataView(ErrorInfo.class);
            JSONObject json = ((Response) obj).asJSONObject();
            // Error code 0 means success; a null result or any other code falls through to the
            // error toast.
            if (result != null && result.getErrorCode() == 0) {
                // optLong returns 0 when the JSON has no "id" field, so 0 would then be stored as
                // the user id.
                UserInfoKeeper.setUserId(this, json.optLong("id"));
                UserInfoKeeper.setUserMac(this, "");
                // The success message is formatted with 50000 as its argument.
                Toast.makeText(this, getString(R.string.piano_text_regist_success, 50000L), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                ErrorInfo.Toast(SinupActivity.this, result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parsing or cast failure is reported through ErrorInfo.Toast with no error info.
            ErrorInfo.Toast(SinupActivity.this, null);
        }

    }

    @Override
    public void onSendFaild(Object obj) {
    }

    @Override
    public void onNetWorksError() {
    }

    @Override
    public void onFinaly() {

    }

}
