package com.jalritec.ychmusic.activity2;

import com.jalritec.api.PFInterface;

/**
 * The coin bill: every change of the user's coins (/coin/trades), shown as the balance bill shows
 * its own.
 */
public class PFCoinTradesActivity extends PFChashTradesActivity {

    @Override
    protected String title() {
        return "约豆账单";
    }

    @Override
    protected String tradesUrl(int userId, int page, int size, long time) {
        return PFInterface.coinTradeUrl(userId, page, size, time);
    }

    @Override
    protected String tradesKey() {
        return "coinTrades";
    }

    @Override
    protected String unit() {
        return "约豆";
    }
}
