/*
 * Footer bar with a left and a right button, inflated from a layout, whose clicks are forwarded
 * through one onClick to the PayListener the owner sets. Each button's visibility follows its
 * text: setting non-empty text shows it and setting empty or null text hides it, so the owner
 * picks which actions an order offers by text alone.
 */
package com.jalritec.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalritec.ychmusic.R;

/**
 * Footer of an order page with a left and a right action. A side whose text is empty has no
 * action and its button is hidden.
 */
public class PFPayFooter extends LinearLayout implements View.OnClickListener {

    public interface PayListener {
        void onLeftButton();

        void onRightButton();
    }

    private Button mLeftBtn;
    private Button mRightBtn;
    private PayListener listener;

    public PFPayFooter(Context context) {
        this(context, null);
    }

    public PFPayFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFPayFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.pf_pay_footer_view, this);
        mLeftBtn = (Button) findViewById(R.id.pf_pay_left_btn);
        mRightBtn = (Button) findViewById(R.id.pf_pay_right_btn);
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
        // Both buttons start hidden with no text, so a footer that is never configured shows
        // nothing.
        setLeftText("");
        setRightText("");
    }

    public void setListener(PayListener listener) {
        this.listener = listener;
    }

    public void setLeftText(String text) {
        mLeftBtn.setText(text);
        // TextUtils.isEmpty treats null and "" alike. Setting "" both clears the label and hides
        // the button, and any later non-empty text shows it again.
        mLeftBtn.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setRightText(String text) {
        mRightBtn.setText(text);
        mRightBtn.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before setListener, or after it was given null, are dropped.
        if (listener == null)
            return;
        int id = v.getId();
        if (id == R.id.pf_pay_left_btn) {
            listener.onLeftButton();
        } else if (id == R.id.pf_pay_right_btn) {
            listener.onRightButton();
        }
    }
}
