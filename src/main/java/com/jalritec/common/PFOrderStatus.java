package com.jalritec.common;

import com.jalritec.ychmusic.R;

/**
 * Status of a course order. A student orders (ORDER), the teacher accepts (ACCEPTED), the student
 * pays after the lesson (PAID), grading finishes it (FINISHED). CANCELED and REJECTED end it.
 * getName() gives the wire value and toString() the display label.
 */
public enum PFOrderStatus {

    ORDER("ORDER"),
    ACCEPTED("ACCEPTED"),
    PAID("PAID"),
    FINISHED("FINISHED"),
    CANCELED("CANCELED"),
    REJECTED("REJECTED"),
    NULL("NULL"),
    ;

    private String name;

    public String getName() {
        return name;
    }

    /**
     * Case-sensitive exact match. Null and unknown strings map to NULL instead of throwing like
     * valueOf.
     */
    public static PFOrderStatus ValueOf(String value) {
        if (value == null)
            return NULL;
        for (PFOrderStatus status : values()) {
            if (status != NULL && status.name.equals(value))
                return status;
        }
        return NULL;
    }

    @Override
    public String toString() {
        String s;
        switch (this) {
            case ORDER:
                s = "待确认";
                break;
            case ACCEPTED:
                s = "已接受";
                break;
            case PAID:
                s = "已支付";
                break;
            case FINISHED:
                s = "已完成";
                break;
            case CANCELED:
                s = "已取消";
                break;
            case REJECTED:
                s = "已过期";
                break;
            default:
                s = "";
                break;
        }
        return s;
    }

    /**
     * Text colour of the label: open orders orange, running ones green, ended ones gray.
     */
    public int getColorRes() {
        int res;
        switch (this) {
            case ORDER:
                res = R.color.orange;
                break;
            case ACCEPTED:
            case PAID:
                res = R.color.state_green;
                break;
            default:
                res = R.color.black_light;
                break;
        }
        return res;
    }

    /**
     * The student may cancel until the teacher has been paid.
     */
    public boolean isCancelable() {
        return this == ORDER || this == ACCEPTED;
    }

    /**
     * A remark can still be written while the order is pending and not past expire (epoch
     * seconds, as PFSystemTime.sysTimeInterval()), or once it is accepted and not yet paid.
     */
    public boolean isRemarkable(long expire) {
        if (this == ORDER) {
            return expire >= PFSystemTime.sysTimeInterval();
        }
        return this == ACCEPTED;
    }

    private PFOrderStatus(String s) {
        name = s;
    }
}
