/*
 * Footer bar with a book-lesson button and a call button, inflated from a layout. Clicks on both
 * go through the one onClick, which forwards them to the DialListener the owner sets. The call
 * button is visible only while a non-empty phone number is set, and the number is kept in mPhone
 * rather than handed to the listener.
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
 * Footer of a teacher's pages: book a lesson (onMeet) or call the teacher (onPhone). The call
 * button shows only once a phone number is known.
 */
public class PFDialFooter extends LinearLayout implements View.OnClickListener {

    public interface DialListener {
        void onMeet();

        void onPhone();
    }

    private Button mMeetBtn;
    private Button mPhoneBtn;
    private String mPhone;
    private DialListener listener;

    public PFDialFooter(Context context) {
        this(context, null);
    }

    public PFDialFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFDialFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.pf_dial_footer_view, this);
        mMeetBtn = (Button) findViewById(R.id.pf_dial_meet_btn);
        mPhoneBtn = (Button) findViewById(R.id.pf_dial_phone_btn);
        mMeetBtn.setOnClickListener(this);
        mPhoneBtn.setOnClickListener(this);
        // Passing null here hides the call button from the start, until the owner supplies a
        // number.
        setPhone(null);
    }

    public void setListener(DialListener listener) {
        this.listener = listener;
    }

    public void setPhone(String phone) {
        mPhone = phone;
        // TextUtils.isEmpty treats null and "" alike, so either one hides the button.
        mPhoneBtn.setVisibility(TextUtils.isEmpty(mPhone) ? GONE : VISIBLE);
    }

    public void setMeetVisibility(int visibility) {
        mMeetBtn.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before setListener, or after it was given null, are dropped.
        if (listener == null)
            return;
        int id = v.getId();
        if (id == R.id.pf_dial_meet_btn) {
            listener.onMeet();
        } else if (id == R.id.pf_dial_phone_btn) {
            listener.onPhone();
        }
    }
}
