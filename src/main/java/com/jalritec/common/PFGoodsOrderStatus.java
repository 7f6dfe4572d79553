package com.jalritec.common;

/**
 * Status of a goods or ticket order: ORDER (unpaid), PAID, SENT, FINISHED (received), and the ends
 * CANCELED, REFUNDING (refund asked for) and REFUNDED. getName() gives the wire value and
 * toString() the display label.
 */
public enum PFGoodsOrderStatus {

    ORDER("ORDER"),
    PAID("PAID"),
    SENT("SENT"),
    FINISHED("FINISHED"),
    CANCELED("CANCELED"),
    REFUNDING("REFUNDING"),
    REFUNDED("REFUNDED"),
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
    public static PFGoodsOrderStatus ValueOf(String value) {
        if (value == null)
            return NULL;
        for (PFGoodsOrderStatus status : values()) {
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
                s = "待付款";
                break;
            case PAID:
                s = "已支付";
                break;
            case SENT:
                s = "已发货";
                break;
            case FINISHED:
                s = "已完成";
                break;
            case CANCELED:
                s = "已取消";
                break;
            case REFUNDING:
                s = "退款中";
                break;
            case REFUNDED:
                s = "已退款";
                break;
            default:
                s = "";
                break;
        }
        return s;
    }

    private PFGoodsOrderStatus(String s) {
        name = s;
    }
}
