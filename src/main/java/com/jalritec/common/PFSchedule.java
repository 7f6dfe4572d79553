package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

/**
 * A teacher's weekly timetable: seven columns (Monday to Sunday) by three rows (morning,
 * afternoon, evening).
 *
 * The schedule string holds one character per slot, day by day from Monday, each day in the order
 * morning, afternoon, evening: 21 characters, '1' when the teacher takes lessons in that slot,
 * '0' when not. Example: "110000000000000000001" is Monday morning and afternoon and Sunday
 * evening. Other characters (such as separators) are skipped; missing slots count as '0'.
 */
public class PFSchedule extends LinearLayout {

    public static final int DAYS = 7;
    public static final int PERIODS = 3;

    private static final String[] DAY_NAMES = {"一", "二", "三", "四", "五", "六", "日"};
    private static final String[] PERIOD_NAMES = {"上午", "下午", "晚上"};
    private static final String MARK = "✓";

    private final boolean[] slots = new boolean[DAYS * PERIODS];
    private final TextView[] cells = new TextView[DAYS * PERIODS];
    private boolean editable = false;

    public PFSchedule(Context context) {
        this(context, null);
    }

    public PFSchedule(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFSchedule(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        int cellHeight = (int) getResources().getDimension(R.dimen.pf_schedule_cell_height);

        LinearLayout header = newRow();
        header.addView(newLabel(""), new LayoutParams(0, cellHeight, 1.5f));
        for (String day : DAY_NAMES) {
            header.addView(newLabel(day), new LayoutParams(0, cellHeight, 1));
        }
        addView(header);

        for (int period = 0; period < PERIODS; period++) {
            LinearLayout row = newRow();
            row.addView(newLabel(PERIOD_NAMES[period]), new LayoutParams(0, cellHeight, 1.5f));
            for (int day = 0; day < DAYS; day++) {
                final int index = day * PERIODS + period;
                TextView cell = newLabel("");
                LayoutParams params = new LayoutParams(0, cellHeight, 1);
                params.setMargins(1, 1, 1, 1);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editable) {
                            slots[index] = !slots[index];
                            showSlot(index);
                        }
                    }
                });
                cells[index] = cell;
                row.addView(cell, params);
            }
            addView(row);
        }
        updateWithSchedule(null);
        setEditable(false);
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView newLabel(String text) {
        TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setText(text);
        label.setTextColor(getResources().getColor(R.color.pf_view_text));
        label.setTextSize(12);
        return label;
    }

    private void showSlot(int index) {
        cells[index].setBackgroundResource(slots[index] ? R.drawable.pf_schedule_on_bg : R.drawable.pf_schedule_off_bg);
        cells[index].setText(slots[index] ? MARK : "");
    }

    /**
     * Shows the schedule string (see the class comment); null or empty shows no free slot.
     */
    public void updateWithSchedule(String schedule) {
        int index = 0;
        if (schedule != null) {
            for (int i = 0; i < schedule.length() && index < slots.length; i++) {
                char c = schedule.charAt(i);
                if (c == '0' || c == '1') {
                    slots[index++] = c == '1';
                }
            }
        }
        for (; index < slots.length; index++) {
            slots[index] = false;
        }
        for (int i = 0; i < cells.length; i++) {
            showSlot(i);
        }
    }

    /**
     * The schedule string of the slots now shown (see the class comment).
     */
    public String getSchedule() {
        StringBuilder schedule = new StringBuilder();
        for (boolean slot : slots) {
            schedule.append(slot ? '1' : '0');
        }
        return schedule.toString();
    }

    /**
     * While editable, tapping a slot switches it on or off.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        for (TextView cell : cells) {
            cell.setClickable(editable);
        }
    }
}
