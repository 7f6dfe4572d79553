package com.jalritec.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.jalritec.ychmusic.activity.PFInsertCoinActivity;

/**
 * Pays for a coin pack (PFPlayerAlipay, PFPayerWeichat) or for an order (PFPayerTradeAlipay,
 * PFPayerTradeWeichat, with the trade's pay address) through a payment channel. No payment channel
 * is part of this build, so every payment ends unpaid: startPay always reports onPayFailed, on the
 * main thread, and nothing is bought.
 */
public abstract class PFPayer {

    public interface PayerListener {
        void onPayFailed(PFPayer payer, Error error);

        void onPaySeccuss(PFPayer payer);
    }

    protected final Activity activity;
    protected final PFInsertCoinActivity.Bean bean;
    private PayerListener listener;

    protected PFPayer(Activity activity, PFInsertCoinActivity.Bean bean) {
        this.activity = activity;
        this.bean = bean;
    }

    public void setListener(PayerListener listener) {
        this.listener = listener;
    }

    /** Name of the channel, used in the failure message. */
    protected abstract String channelName();

    public void startPay() {
        final Error error = new Error(channelName() + "支付未完成，未付款");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPayFailed(PFPayer.this, error);
                }
            }
        });
    }

    /** Buys a coin pack with Alipay. */
    public static class PFPlayerAlipay extends PFPayer {
        public PFPlayerAlipay(Activity activity, PFInsertCoinActivity.Bean bean) {
            super(activity, bean);
        }

        @Override
        protected String channelName() {
            return "支付宝";
        }
    }

    /** Buys a coin pack with WeChat pay. */
    public static class PFPayerWeichat extends PFPayer {
        public PFPayerWeichat(Activity activity, PFInsertCoinActivity.Bean bean) {
            super(activity, bean);
        }

        @Override
        protected String channelName() {
            return "微信";
        }
    }

    /** Pays the trade bean.id with Alipay through payUrl. */
    public static class PFPayerTradeAlipay extends PFPayer {
        protected final String payUrl;

        public PFPayerTradeAlipay(Activity activity, PFInsertCoinActivity.Bean bean, String payUrl) {
            super(activity, bean);
            this.payUrl = payUrl;
        }

        @Override
        protected String channelName() {
            return "支付宝";
        }
    }

    /** Pays the trade bean.id with WeChat pay through payUrl. */
    public static class PFPayerTradeWeichat extends PFPayer {
        protected final String payUrl;

        public PFPayerTradeWeichat(Activity activity, PFInsertCoinActivity.Bean bean, String payUrl) {
            super(activity, bean);
            this.payUrl = payUrl;
        }

        @Override
        protected String channelName() {
            return "微信";
        }
    }
}
