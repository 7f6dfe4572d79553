/*
 * Edits a piece of free text. The current value arrives in the "value" extra and is shown in an
 * emoji-capable field. Leaving through the header's left button or the back key returns the edited
 * text under the same key with RESULT_OK.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class TextInputActivity extends BaseActivity implements PFHeader.PFHeaderListener{
    private PFHeader mHeaderLayout;
    private EmojiEditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_input);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        // Hides the right button so the left button is the only header action.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("个性签名", "");
        mHeaderLayout.setListener(this);
        mEditText = (EmojiEditText) findViewById(R.id.editText);
    }

    @Override
    protected void initEvents() {
        // The field is filled in only when the caller passed "value"; otherwise it starts empty.
        if(getIntent().hasExtra("value")) {
            String about = getIntent().getExtras().getString("value", "");
            mEditText.setText(about);
        }
        mEditText.requestFocus();
    }

    @Override
    public void onLeftClicked() {
        Intent result = new Intent();
        result.putExtra("value", mEditText.getText().toString());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onRightClicked() {

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The back key is sent to onLeftClicked so the text is returned instead of cancelled.
        // Returning true stops the default back handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onLeftClicked();
            ret = true;
        }else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
