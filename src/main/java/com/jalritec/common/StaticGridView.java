package com.jalritec.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

import com.jalritec.util.DensityUtil;

/**
 * A GridView that is as high as all its rows, for grids inside a scrolling page.
 */
public class StaticGridView extends GridView {

    public StaticGridView(Context context) {
        super(context);
    }

    public StaticGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StaticGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fullHeight = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, fullHeight);
    }

    /**
     * Fits the columns to the picture count, with the cell sizes the talk album adapter uses
     * (PFTalksActivity.AlbumAdapter): one picture gets one column sized from its own imgW x imgH
     * (half the screen width on its longer side), 2 or 4 pictures two columns, any other count
     * three columns, square cells of (screen width - 30dp) / 3.
     */
    public void setAutoFitColumes(Activity activity, int count, int imgW, int imgH) {
        int screenW = activity.getWindowManager().getDefaultDisplay().getWidth();
        int cell = (screenW - DensityUtil.dip2px(activity, 30)) / 3;
        int space = DensityUtil.dip2px(activity, 4);
        int columns;
        int width;
        if (count == 1) {
            columns = 1;
            int half = screenW / 2;
            if (imgW > 0 && imgH > 0 && imgW < imgH && imgW / (float) imgH > 0.33f) {
                width = (int) (half * (imgW / (float) imgH));
            } else {
                width = half;
            }
        } else if (count == 2 || count == 4) {
            columns = 2;
            width = cell * 2 + space;
        } else {
            columns = 3;
            width = cell * 3 + space * 2;
        }
        setNumColumns(columns);
        setStretchMode(NO_STRETCH);
        setColumnWidth(count == 1 ? width : cell);
        setHorizontalSpacing(space);
        setVerticalSpacing(space);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = width;
            setLayoutParams(params);
        }
    }
}
