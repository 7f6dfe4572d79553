package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jalritec.ychmusic.R;

/**
 * Footer of another user's profile: the left button follows (onMeet), or unblocks (onUnblack)
 * while the viewer has blocked the user; the right button opens the chat (onPhone).
 */
public class PFAttentionFooter extends LinearLayout implements View.OnClickListener {

    public interface AttentionListener {
        void onMeet();

        void onPhone();

        void onUnblack();
    }

    private Button mFollowBtn;
    private Button mChatBtn;
    private boolean blacked;
    private AttentionListener listener;

    public PFAttentionFooter(Context context) {
        this(context, null);
    }

    public PFAttentionFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFAttentionFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.pf_attention_footer_view, this);
        mFollowBtn = (Button) findViewById(R.id.pf_attention_follow_btn);
        mChatBtn = (Button) findViewById(R.id.pf_attention_chat_btn);
        mFollowBtn.setOnClickListener(this);
        mChatBtn.setOnClickListener(this);
        setFollowAndBlackState(0, 0);
    }

    /**
     * black and follow are bit sets as PersonalInfoActivity computes them: bit 1 is the viewer's
     * side (viewer blocks / follows), bit 2 the other user's side. Following is shown as
     * "已关注" or, when both follow, "互相关注", and then the button does nothing.
     */
    public void setFollowAndBlackState(int black, int follow) {
        blacked = (black & 1) != 0;
        if (blacked) {
            mFollowBtn.setText(R.string.pf_attention_unblack);
            mFollowBtn.setEnabled(true);
        } else if ((follow & 1) != 0) {
            mFollowBtn.setText((follow & 2) != 0 ? R.string.pf_attention_mutual : R.string.pf_attention_followed);
            mFollowBtn.setEnabled(false);
        } else {
            mFollowBtn.setText(R.string.pf_attention_follow);
            mFollowBtn.setEnabled(true);
        }
    }

    public void setListener(AttentionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener == null)
            return;
        int id = v.getId();
        if (id == R.id.pf_attention_follow_btn) {
            if (blacked) {
                listener.onUnblack();
            } else {
                listener.onMeet();
            }
        } else if (id == R.id.pf_attention_chat_btn) {
            listener.onPhone();
        }
    }
}
