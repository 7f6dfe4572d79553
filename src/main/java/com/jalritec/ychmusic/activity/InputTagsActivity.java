package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

/**
 * Edits the profile tags as one space-separated string, with the protocol of TextInputActivity:
 * the tags arrive under "value" and go back under "value" with RESULT_OK when the screen is left.
 */
public class InputTagsActivity extends BaseActivity implements PFHeader.PFHeaderListener {
	private PFHeader mHeaderLayout;
	private EditText mEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_tags);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.input_tags_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("标签", "");
		mHeaderLayout.setListener(this);
		mEditText = (EditText) findViewById(R.id.input_tags_edit);
	}

	@Override
	protected void initEvents() {
		if (getIntent().hasExtra("value")) {
			String tags = getIntent().getExtras().getString("value", "");
			mEditText.setText(tags);
			if (tags != null) {
				mEditText.setSelection(mEditText.getText().length());
			}
		}
		mEditText.requestFocus();
	}

	/**
	 * The caller splits the result on single spaces, so runs of blanks become one space and the
	 * ends are trimmed: "  rock   jazz " gives "rock jazz".
	 */
	@Override
	public void onLeftClicked() {
		String tags = mEditText.getText().toString().trim().replaceAll("\\s+", " ");
		Intent result = new Intent();
		result.putExtra("value", tags);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onRightClicked() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onLeftClicked();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
