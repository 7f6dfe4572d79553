/*
 * A quantity stepper: btn1 decrements and btn2 increments a count shown in a text view. The count
 * is kept within [min, max], 1 to Integer.MAX_VALUE by default, and each accepted value is
 * reported to a NumChangeListener.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

public class PFNumView extends LinearLayout implements View.OnClickListener {

    public interface NumChangeListener {
        void onChanged(int num);
    }

    private int NUM_MIN = 1;
    private int NUM_MAX = Integer.MAX_VALUE;

    private int num = 1;

    private TextView numView;

    public PFNumView(Context context) {
        this(context, null);
    }

    public PFNumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFNumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.layout_num, this);
        findViewById(R.id.btn1).setOnClickListener(this);
        findViewById(R.id.btn2).setOnClickListener(this);
        numView = (TextView) findViewById(R.id.num);
        setNum(num);
    }

    /**
     * Out-of-range values are dropped silently. The listener also fires when the value does not
     * change. The constructor's call happens before any listener can be set.
     */
    public synchronized void setNum(int num) {

        if(num>NUM_MAX||num<NUM_MIN)
            return;

        this.num = num;
        numView.setText(num + "");
        if (listener != null)
            listener.onChanged(num);
    }

    /**
     * The current count is not clamped. For example, with count 5 and setMax(3), add tries 6 and
     * minus tries 4, and both are rejected, so the count stays 5.
     */
    public void setMax(int max) {
        if (max < 1)
            return;
        NUM_MAX = max;
    }

    /**
     * Zero is allowed as a minimum; the current count is left unchanged.
     */
    public void setMin(int min) {
        if (min < 0)
            return;
        NUM_MIN = min;
    }

    NumChangeListener listener;

    public void setListener(NumChangeListener listener) {
        this.listener = listener;
    }

    public int getNum() {
        return num;
    }

    /**
     * At the maximum, num + 1 is rejected by setNum. At Integer.MAX_VALUE it wraps to MIN_VALUE
     * and fails the minimum check instead.
     */
    private synchronized void add() {

        if (num >=NUM_MAX) {
        }
        setNum(num + 1);
    }

    private synchronized void minus() {
        if (num > NUM_MIN) {
            setNum(num - 1);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn1) {
            minus();
        } else if (id == R.id.btn2) {
            add();
        }
    }
}
