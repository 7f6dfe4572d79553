/*
 * A concert funding status parsed from server strings. It maps to a display label, a background
 * drawable, a text color and whether the concert can still be ordered.
 */
package com.jalritec.common;

import com.jalritec.ychmusic.R;

public enum PFConcertStatus {

	FINANCING("FINANCING"),
	FAILED("FAILED"),
	SUCCESSFUL("SUCCESSFUL"),
	FINISHED("FINISHED"),
	NULL("NULL"),
	;

	 private String name;                     

	public String getName() {
		return name;
	}
	
	/**
	 * Exact, case-sensitive match. Null or any unknown string gives NULL, so "financing" gives
	 * NULL.
	 */
	public static PFConcertStatus ValueOf(String value) {
		if (value == null)
			return NULL;
		else if (value.equals("FINANCING"))
			return FINANCING;
		else if (value.equals("FAILED"))
			return FAILED;
		else if (value.equals("SUCCESSFUL"))
			return SUCCESSFUL;
		else if (value.equals("FINISHED"))
			return FINISHED;
		return NULL;
	}

    /**
     * The same white color for every status.
     */
    public int getColorRes() {
        int res = R.color.white;
        return res;
    }

    @Override
    public String toString() {
        String s = "";
        switch (this) {
            case SUCCESSFUL:
                s = "成功";
                break;
            case FAILED:
                s = "失败";
                break;
            case FINANCING:
                s = "筹资中";
                break;
            case FINISHED:
                s = "已结束";
                break;
            default:
                s = "";
                break;
        }
        return s;
    }

    public int getBackgroundRes() {

        // Gray is the default, so FAILED and NULL keep it.
        int res = R.drawable.shape_status_gray_bg;

        switch (this) {
            case SUCCESSFUL:
                res = R.drawable.shape_status_red_bg;
                break;
            case FAILED:
                break;
            case FINANCING:
                res = R.drawable.shape_status_blue_bg;
                break;
            case FINISHED:
                res = R.drawable.shape_status_green_bg;
                break;
            default:
                break;
        }

        return res;
    }

    private PFConcertStatus(String s) {
		name = s;
	}

    /**
     * True only for FINANCING when time is not earlier than PFSystemTime.sysTimeInterval(). A time
     * equal to that value still counts as in time.
     */
    public boolean isOrderable(long time) {
        boolean outOfTime = time < PFSystemTime.sysTimeInterval();
        boolean result = false;
        if (name.equals(FINANCING.getName())) {
            if (!outOfTime) {
                result = true;
            }
        }
        return result;
    }
}
