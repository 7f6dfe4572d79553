/*
 * The screen has two ways in: the trade and its options come in the intent, or only the trade id
 * comes and loadTrade fetches both. freshData draws whatever is present and enables paying only
 * for an unpaid order. A tap on a list row sets selectedPayIndex, and startPay picks the route
 * from that option's pay_channel: PFPayer for external channels, or a POST from payFromAccount.
 * Network replies are moved to the UI thread and sorted by tag in handleReply. Every successful
 * path ends in onPaid, which broadcasts the change, sets the result, may open the order detail,
 * and finishes.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayer;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * Pays an item trade: from the balance (CASH_RMB, /item_trade/cashpay), with coins (CASH_COIN,
 * /item_trade/coinpay), or through a payment channel (alipay, wxpay, handed to PFPayer). Ends
 * with RESULT_OK once the trade is paid; opened from the buy screen (showDetail) it then shows the
 * order's detail.
 */
public class PFGoodsOrderPayActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        AdapterView.OnItemClickListener, RoboSpiceInterface, PFPayer.PayerListener {

    /**
     * These are the intent extra keys. The first createIntent fills all four; the second fills
     * only the trade id and showDetail.
     */
    private static final String INTENT_PARAM_TRADE = "INTENT_PARAM_TRADE";
    private static final String INTENT_PARAM_OPTIONS = "INTENT_PARAM_OPTIONS";
    private static final String INTENT_PARAM_TRADE_ID = "INTENT_PARAM_TRADE_ID";
    private static final String INTENT_PARAM_SHOW_DETAIL = "INTENT_PARAM_SHOW_DETAIL";

    /**
     * Both stay null until they come from the intent or from the /item_trade reply, and every
     * reader checks for null.
     */
    private PFGoodsBuyActivity.ItemTrade mItemTrade = null;
    private PFGoodsBuyActivity.Options mOptions = null;
    /**
     * The trade id is kept on its own so that either createIntent leaves loadTrade an id to use.
     */
    private String tradeId = null;
    private boolean showDetail = false;
    /**
     * This indexes mOptions.payOptions and starts at 0, the first option. It is not reset when the
     * options reload, which is why startPay checks it against the list size.
     */
    private int selectedPayIndex = 0;
    /**
     * This records which account payment is pending, so that an errorCode 5 reply offers the
     * matching top-up. It is set before the request is sent.
     */
    private boolean payingWithCoins = false;

    private PFHeader mHeaderLayout;
    private InstrumentedDraweeView itemPic;
    private TextView itemTitle;
    private TextView itemQuantity;
    private TextView totalFee;
    private HtmlView payTips;
    private ListView payList;
    private PayAdapter payAdapter;
    private Button payButton;

    /**
     * For a trade just ordered: it and its options are shown at once. showDetail opens the order's
     * detail once it is paid.
     */
    public static Intent createIntent(Context context, PFGoodsBuyActivity.ItemTrade itemTrade, PFGoodsBuyActivity.Options options, boolean showDetail) {
        Intent intent = new Intent(context, PFGoodsOrderPayActivity.class);
        intent.putExtra(INTENT_PARAM_TRADE, itemTrade);
        intent.putExtra(INTENT_PARAM_OPTIONS, options);
        // The id is also stored as a separate string, so tradeId is set on both ways in.
        intent.putExtra(INTENT_PARAM_TRADE_ID, itemTrade.id);
        intent.putExtra(INTENT_PARAM_SHOW_DETAIL, showDetail);
        return intent;
    }

    /**
     * For an existing trade: it and its options are loaded from /item_trade?id.
     */
    public static Intent createIntent(Context context, String itemTradeId, boolean showDetail) {
        Intent intent = new Intent(context, PFGoodsOrderPayActivity.class);
        intent.putExtra(INTENT_PARAM_TRADE_ID, itemTradeId);
        intent.putExtra(INTENT_PARAM_SHOW_DETAIL, showDetail);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // These are null when the screen was opened through the id-only createIntent.
        mItemTrade = intent.getParcelableExtra(INTENT_PARAM_TRADE);
        mOptions = intent.getParcelableExtra(INTENT_PARAM_OPTIONS);
        tradeId = intent.getStringExtra(INTENT_PARAM_TRADE_ID);
        showDetail = intent.getBooleanExtra(INTENT_PARAM_SHOW_DETAIL, false);

        // The views must exist before initEvents, because initEvents calls freshData, which writes
        // to them.
        setContentView(R.layout.activity_pf_goods_order_pay);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.goods_pay_header);
        // The right button is hidden and onRightClicked does nothing.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("订单支付", "");
        mHeaderLayout.setListener(this);

        itemPic = (InstrumentedDraweeView) findViewById(R.id.goods_pay_photo);
        itemTitle = (TextView) findViewById(R.id.goods_pay_title);
        itemQuantity = (TextView) findViewById(R.id.goods_pay_quantity);
        totalFee = (TextView) findViewById(R.id.goods_pay_total);
        payTips = (HtmlView) findViewById(R.id.goods_pay_tips);
        payList = (ListView) findViewById(R.id.goods_pay_options);
        payButton = (Button) findViewById(R.id.goods_pay_button);
    }

    @Override
    protected void initEvents() {
        // The adapter must be attached before freshData runs, because freshData calls
        // notifyDataSetChanged on it.
        payAdapter = new PayAdapter();
        payList.setAdapter(payAdapter);
        payList.setOnItemClickListener(this);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPay();
            }
        });
        // freshData first draws whatever came in the intent. If either the trade or the options is
        // missing, the trade is fetched. For example, when opened with only an id, the screen
        // stays blank and the pay button disabled until the reply arrives.
        freshData();
        if (mItemTrade == null || mOptions == null) {
            loadTrade();
        }
    }

    private void loadTrade() {
        // Without an id there is nothing to load, so the screen stays empty and paying stays
        // disabled.
        if (tradeId == null) {
            return;
        }
        showLoadingDialog("加载中...");
        // handleReply handles this reply under freshRequestTag.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, PFInterface.tradeOrderStatusUrl(tradeId), 74, "freshRequestTag", 0, this));
    }

    private void freshData() {
        if (mItemTrade != null) {
            // The item and its icon are optional; without them the title and picture keep their
            // layout defaults.
            if (mItemTrade.item != null) {
                itemTitle.setText(mItemTrade.item.title);
                if (mItemTrade.item.icon != null) {
                    PFFrescoUtils.loadImageIconWithAttachmentId(mItemTrade.item.icon, itemPic, this);
                }
            }
            itemQuantity.setText("购买数量: " + mItemTrade.quantity);
            totalFee.setText("订单总价: " + mItemTrade.total_fee + "元");
        }
        if (mOptions != null && mOptions.payTips != null) {
            // payTips arrives HTML-escaped. unescapeHtml4 turns "&lt;b&gt;" back into "<b>", and
            // the result is wrapped in a div before it is handed to HtmlView.
            String s = StringEscapeUtils.unescapeHtml4(mOptions.payTips).toString();
            payTips.loadHtml("<div>" + s + "</div>");
        }
        // The list must be redrawn here because getCount reads mOptions, which may just have been
        // replaced.
        payAdapter.notifyDataSetChanged();
        // Only an unpaid order can be paid.
        payButton.setEnabled(mItemTrade != null && mOptions != null && mOptions.payOptions != null
                && !mOptions.payOptions.isEmpty() && PFGoodsOrderStatus.ValueOf(mItemTrade.status) == PFGoodsOrderStatus.ORDER);
    }

    private void startPay() {
        // The index check covers a reload that returned fewer options than the one still selected.
        if (mItemTrade == null || mOptions == null || mOptions.payOptions == null || selectedPayIndex >= mOptions.payOptions.size()) {
            return;
        }
        String channel = mOptions.payOptions.get(selectedPayIndex).pay_channel;
        // Only the trade id is carried in this bean, which the payers use.
        PFInsertCoinActivity.Bean bean = new PFInsertCoinActivity.Bean();
        bean.id = mItemTrade.id;
        // A channel that matches none of these four values does nothing and shows no message.
        if ("alipay".equals(channel)) {
            // An external payer reports back through onPayFailed or onPaySeccuss, not through
            // onRequestSuccess.
            PFPayer payer = new PFPayer.PFPayerTradeAlipay(this, bean, PFInterface.alipayItemTradePayUrl());
            payer.setListener(this);
            payer.startPay();
        } else if ("wxpay".equals(channel)) {
            PFPayer payer = new PFPayer.PFPayerTradeWeichat(this, bean, PFInterface.weixinPayItemTradeUrl());
            payer.setListener(this);
            payer.startPay();
        } else if ("CASH_RMB".equals(channel)) {
            payFromAccount(PFInterface.tradePayCashUrl(), false);
        } else if ("CASH_COIN".equals(channel)) {
            payFromAccount(PFInterface.tradePayCoinUrl(), true);
        }
    }

    /**
     * Balance and coin payments: the server takes the trade's price from the account.
     */
    private void payFromAccount(String url, boolean coins) {
        JSONObject data = new JSONObject();
        try {
            data.put("id", mItemTrade.id);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The flag is set before the request so that handleReply can read it when the reply comes.
        payingWithCoins = coins;
        showLoadingDialog("提交中,请稍后...");
        // No activity is passed, so an errorCode 5 reaches onRequestSuccess without the request
        // manager's own error dialog and the top-up prompt below is the only one shown.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(null, url, data.toString(), "payRequestTag", this));
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
        // handleReply touches views and dialogs, so it is posted to the UI thread rather than run
        // on whatever thread delivers the reply.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleReply(request, msg);
            }
        });
    }

    private void handleReply(RoboSpiceInstance request, String msg) {
        // A pre-cache reply is dropped before the dialog is dismissed, so the loading dialog stays
        // up until the real reply arrives.
        if (request.isPreCache()) {
            return;
        }
        // The dialog is dismissed for both tags before parsing starts.
        dismissLoadingDialog();
        try {
            JSONObject json = new JSONObject(msg);
            int errorCode = json.optInt("errorCode");
            if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                if (errorCode == 0) {
                    Gson gson = new Gson();
                    // isNull is true for a missing key or a JSON null, so only the parts present
                    // in the reply replace what is held. A reply that carries only itemTrade keeps
                    // the earlier options.
                    if (!json.isNull("itemTrade")) {
                        mItemTrade = gson.fromJson(json.optJSONObject("itemTrade").toString(), PFGoodsBuyActivity.ItemTrade.class);
                    }
                    if (!json.isNull("options")) {
                        mOptions = gson.fromJson(json.optJSONObject("options").toString(), PFGoodsBuyActivity.Options.class);
                    }
                    // After the redraw, the pay button is enabled only if the reloaded status is
                    // still ORDER.
                    freshData();
                } else {
                    // On a load error the screen stays as it was and only errorDetail is shown.
                    showCustomToast(json.optString("errorDetail"));
                }
            } else if (request.getTag().equalsIgnoreCase("payRequestTag")) {
                if (errorCode == 0) {
                    // The property is reloaded so that the reduced balance or coin count shows
                    // elsewhere.
                    AccountInfoManager.sharedManager().reloadUserProperty();
                    onPaid();
                } else if (errorCode == 5) {
                    // Not enough balance or coins: offer the matching top-up screen.
                    final boolean coins = payingWithCoins;
                    showAlertDialog("错误", json.optString("errorDetail"), "充值", new OnEnsureListener() {
                        @Override
                        public void ensure(boolean isOK) {
                            if (isOK) {
                                // After topping up, the user comes back to this screen unchanged.
                                // The trade is not reloaded, and paying is still enabled because
                                // its status is unchanged.
                                startActivity(new Intent(PFGoodsOrderPayActivity.this, coins ? PFInsertCoinActivity.class : PFMoneyActivity.class));
                            }
                        }
                    });
                } else {
                    showCustomToast("支付失败" + "\n错误详情:" + json.optString("errorDetail"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                // The message depends on which request failed: the payment or the trade load.
                showCustomToast(request.getTag().equalsIgnoreCase("payRequestTag") ? "支付失败" : "加载失败，请检查网络");
            }
        });
    }

    @Override
    public void onPayFailed(PFPayer payer, Error error) {
        // The payer's own message is shown when it gives an error; otherwise a generic failure
        // text appears.
        showCustomToast(error != null ? error.getMessage() : "支付失败");
    }

    @Override
    public void onPaySeccuss(PFPayer payer) {
        // An external payment takes the same exit as an account payment, but unlike that path it
        // does not reload the user property first.
        onPaid();
    }

    private void onPaid() {
        showCustomToast("支付成功");
        // The broadcast uses this action string so that any registered receiver can refresh its
        // order lists.
        sendBroadcast(new Intent("NOTIFICATION_ORDER_CHANGED"));
        // The result is set before finish so that the caller receives RESULT_OK. The detail screen
        // is started first so that it takes this screen's place.
        setResult(RESULT_OK);
        if (showDetail) {
            startActivity(PFGoodsOrderDetailActivity.createIntent(this, mItemTrade.id));
        }
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selection happens only here. The redraw moves the checked radio button to the tapped
        // row.
        selectedPayIndex = position;
        payAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    private class PayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The list has zero rows until options exist, so getView never reads a null mOptions.
            return mOptions == null || mOptions.payOptions == null ? 0 : mOptions.payOptions.size();
        }

        @Override
        public Object getItem(int position) {
            // This class never reads getItem or getItemId; rows are addressed by position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PayHolder holder;
            // A row view is reused only when it carries a PayHolder tag; anything else is inflated
            // again.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(PFGoodsOrderPayActivity.this).inflate(R.layout.list_item_pf_goods_pay_option, null);
                holder = new PayHolder();
                holder.icon = (InstrumentedDraweeView) convertView.findViewById(R.id.goods_pay_option_icon);
                holder.title = (TextView) convertView.findViewById(R.id.goods_pay_option_title);
                holder.details = (TextView) convertView.findViewById(R.id.goods_pay_option_details);
                holder.radio = (RadioButton) convertView.findViewById(R.id.goods_pay_option_radio);
                convertView.setTag(holder);
            } else {
                holder = (PayHolder) convertView.getTag();
            }
            PFGoodsBuyActivity.PayOptions option = mOptions.payOptions.get(position);
            // The option's icon value is turned into a string and used as an attachment id.
            PFFrescoUtils.loadImageIconWithAttachmentId(String.valueOf(option.icon), holder.icon, PFGoodsOrderPayActivity.this);
            holder.title.setText(option.title);
            holder.details.setText(option.details == null ? "" : option.details);
            // The button only shows the choice; a tap on the row selects it.
            holder.radio.setChecked(position == selectedPayIndex);
            // A clickable RadioButton would take the touch and toggle itself without onItemClick
            // firing.
            holder.radio.setClickable(false);
            return convertView;
        }
    }

    /**
     * The holder sits in the row's tag, so a reused row skips the findViewById lookups.
     */
    private static class PayHolder {
        InstrumentedDraweeView icon;
        TextView title;
        TextView details;
        RadioButton radio;
    }
}
