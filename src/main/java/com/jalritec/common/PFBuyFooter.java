/*
 * Inflates a two-button row and routes both buttons' clicks through one onClick, which tells them
 * apart by view id and calls the matching BuyListener method.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.jalritec.ychmusic.R;

/**
 * Footer of a goods page: collect (onCollect) and buy (onBuy).
 */
public class PFBuyFooter extends LinearLayout implements View.OnClickListener {

    public interface BuyListener {
        void onCollect();

        void onBuy();
    }

    /**
     * Null until setListener runs; clicks before then are dropped, and a later call replaces the
     * listener.
     */
    private BuyListener listener;

    public PFBuyFooter(Context context) {
        this(context, null);
    }

    public PFBuyFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFBuyFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.pf_buy_footer_view, this);
        findViewById(R.id.pf_buy_collect_btn).setOnClickListener(this);
        findViewById(R.id.pf_buy_buy_btn).setOnClickListener(this);
    }

    public void setListener(BuyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener == null)
            return;
        int id = v.getId();
        // The ids are those of the inflated layout's buttons; a click from any other view calls
        // nothing.
        if (id == R.id.pf_buy_collect_btn) {
            listener.onCollect();
        } else if (id == R.id.pf_buy_buy_btn) {
            listener.onBuy();
        }
    }
}
