package com.jalritec.common;

/**
 * Status of a withdrawal request: APPLY (under review), ACCEPTED (paid out), REJECTED (refused,
 * with the reviewer's review_remark). getName() gives the wire value and toString() the display
 * label.
 */
public enum PFEncashStatus {

    APPLY("APPLY"),
    ACCEPTED("ACCEPTED"),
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
    public static PFEncashStatus ValueOf(String value) {
        if (value == null)
            return NULL;
        for (PFEncashStatus status : values()) {
            if (status != NULL && status.name.equals(value))
                return status;
        }
        return NULL;
    }

    /**
     * A refused request shows the reviewer's remark instead of the label.
     */
    public boolean isRemarkable() {
        return this == REJECTED;
    }

    @Override
    public String toString() {
        String s;
        switch (this) {
            case APPLY:
                s = "审核中";
                break;
            case ACCEPTED:
                s = "已到账";
                break;
            case REJECTED:
                s = "未通过";
                break;
            default:
                s = "";
                break;
        }
        return s;
    }

    private PFEncashStatus(String s) {
        name = s;
    }
}
