package com.jalritec.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

/**
 * One kind of gift received, with its count ("x12"). The gift's picture is the view's android:src
 * in the layout, a plain flower mark when none is given.
 */
public class FlowerItem extends LinearLayout {

    private ImageView mIcon;
    private TextView mNum;

    public FlowerItem(Context context) {
        this(context, null);
    }

    public FlowerItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowerItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        inflate(context, R.layout.pf_flower_item_view, this);
        mIcon = (ImageView) findViewById(R.id.pf_flower_icon);
        mNum = (TextView) findViewById(R.id.pf_flower_num);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src}, defStyle, 0);
        int icon = a.getResourceId(0, R.drawable.pf_flower_item_icon);
        a.recycle();
        mIcon.setImageResource(icon);
    }

    public void setmNum(String num) {
        mNum.setText(num);
    }
}
