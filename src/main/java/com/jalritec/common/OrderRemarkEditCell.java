/*
 * Inflates an edit field and a button into a horizontal row and keeps the button's enabled state
 * in step with the field through a text watcher. The field, button and sent remark are public
 * fields for the holding page to use.
 */
package com.jalritec.common;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalritec.ychmusic.R;

/**
 * The viewer's own remark on an order. localRemark is the remark already sent; the send button is
 * enabled only while the text differs from it and is not empty.
 */
public class OrderRemarkEditCell extends LinearLayout {

    /**
     * Read only when the text changes, so setting it alone does not update the button. While null,
     * any non-empty text enables the button.
     */
    public String localRemark;
    public EditText mContent;
    public Button mButton;

    public OrderRemarkEditCell(Context context) {
        this(context, null);
    }

    public OrderRemarkEditCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderRemarkEditCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.pf_order_remark_edit_cell_view, this);
        mContent = (EditText) findViewById(R.id.pf_order_remark_content);
        mButton = (Button) findViewById(R.id.pf_order_remark_button);
        mContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed first, so whitespace alone counts as empty, and with localRemark "ok"
                // the text " ok " leaves the button disabled.
                String text = s.toString().trim();
                mButton.setEnabled(text.length() > 0 && !text.equals(localRemark));
            }
        });
    }
}
