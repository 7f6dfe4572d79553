package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

/**
 * A titled text row of the order and lesson pages (address, course text, remarks) with one
 * button. The page fills the public views.
 */
public class OrderStyleCell extends LinearLayout {

    public TextView mTitle;
    public TextView mContent;
    public Button mButton;

    public OrderStyleCell(Context context) {
        this(context, null);
    }

    public OrderStyleCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderStyleCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.pf_order_style_cell_view, this);
        mTitle = (TextView) findViewById(R.id.pf_order_style_title);
        mContent = (TextView) findViewById(R.id.pf_order_style_content);
        mButton = (Button) findViewById(R.id.pf_order_style_button);
    }
}
