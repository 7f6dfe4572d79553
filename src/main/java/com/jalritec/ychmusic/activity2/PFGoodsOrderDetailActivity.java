/*
 * Shows one goods order fetched from the server by its id and lets the user act on it according to
 * the order's status. initEvents schedules a delayed refresh, and onRefresh calls loadOrderInfo to
 * issue a GET. onRequestSuccess stores the parsed itemTrade, options and tracking sections in
 * fields, then refreshData fills a list header and sets up the pay footer. Footer taps dispatch on
 * mItemTrade.status to cancel, refund, pay or confirm receipt. The POST actions set isButtonAction
 * so the shared success and failure callbacks can report the outcome, while payment runs in
 * another activity and triggers a reload when it returns OK.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayFooter;
import com.jalritec.common.PFSystemTime;
import com.jalritec.config.AppConstants;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PFGoodsOrderDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener, PullToRefreshBase.OnRefreshListener, PFPayFooter.PayListener, RoboSpiceInterface {
    private static final String TAG = "PFGoodsOrderDetailActivity";

    private String orderId;
    /**
     * Extra key that createIntent writes the order id under and onCreate reads it back from.
     */
    private static String KEY_ORDER_ID = "key_order";

    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView = null;
    private OrderDetailAdapter mAdapter = null;
    private PFGoodsOrderActivity.OrderBean mBean;
    private PFGoodsBuyActivity.ItemTrade mItemTrade = null;
    private PFGoodsBuyActivity.Options mTradeOptions = null;

    /**
     * Holds the live screen from onCreate until onDestroy; it is null at any other time.
     */
    public static PFGoodsOrderDetailActivity instance = null;

    private TextView orderStatus;
    private RelativeLayout expressLayout;
    private TextView expressName;
    private TextView expressNum;
    private TextView orderNum;
    private TextView createTime;
    private RelativeLayout addressLayout;
    private TextView buyerName;
    private TextView buyerPhone;
    private TextView buyerAddress;
    private TextView ItemTitle;
    private TextView itemQuantity;
    private TextView vipCut;
    private TextView orderTotalFee;
    private InstrumentedDraweeView orderPic;
    private PFPayFooter payFooter;
    private RelativeLayout itemLayout;

    /**
     * True only while a cancel, refund or confirm POST is pending. It lets the shared callbacks
     * tell a user action from a plain reload, and both callbacks reset it.
     */
    boolean isButtonAction = false;
    /**
     * Starts empty, so refreshData skips the pay hint until a response carries "tracking". After
     * that it keeps the last value received.
     */
    private String trackingInfo = "";
    private HtmlView payHint = null;
    /**
     * Request code handed to startActivityForResult for payment and matched again in
     * onActivityResult.
     */
    private int REQUEST_PAY = 1;

    public static Intent createIntent(Context context, String orderId){
        Intent intent = new Intent(context, PFGoodsOrderDetailActivity.class);
        intent.putExtra(KEY_ORDER_ID,orderId);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        instance = this;

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, and that null is then passed to
        // tradeOrderStatusUrl.
        orderId = intent.getStringExtra(KEY_ORDER_ID);

        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {

        instance = null;
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        LinearLayout rightBtnlayout = (LinearLayout) mHeaderLayout
                .findViewById(R.id.header_layout_right);
        // Makes the right-hand header container only as wide as its content and as tall as the
        // header, so the label and icon set below fit.
        rightBtnlayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        mHeaderLayout.getmRightBtn().setText("联系客服");

        Drawable image = getResources().getDrawable(R.drawable.icon_kefu);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set here
        // to the icon's own minimum size.
        image.setBounds(0, 0, image.getMinimumWidth(), image.getMinimumHeight());
        mHeaderLayout.getmRightBtn().setCompoundDrawables(image, null, null, null);


        mHeaderLayout.setDefaultTitle("订单详情", "");
        mHeaderLayout.setListener(this);

        mListView = (PullToRefreshListView)findViewById(R.id.goods_order_listview);
        // Only pull-down is enabled, and every pull reloads the whole order through onRefresh.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        payFooter = (PFPayFooter)findViewById(R.id.pay_footer);
        payFooter.setListener(this);

    }
    @Override
    protected void initEvents() {
        mAdapter = new OrderDetailAdapter();
        mListView.setAdapter(mAdapter);
        mHeaderLayout.setListener(this);
        mListView.setOnRefreshListener(this);

        // Waits LIST_DELAY_LOAD_TIME, then shows the refresh spinner and loads. onActivityResult
        // calls initEvents again after a payment, which schedules another such reload.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing();
                // the served PullToRefresh does not call the refresh listener from setRefreshing
                onRefresh(mListView);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        //联系客服
        if(mTradeOptions != null && mTradeOptions.serviceLink != null ){
            // Does nothing until a successful load has supplied options with a serviceLink.
            startActivity(WebViewActivity.createActivity(this, mTradeOptions.serviceLink));
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
       loadOrderInfo();
    }

    private void loadOrderInfo(){
        String url = PFInterface.tradeOrderStatusUrl(orderId);
        // The activity passes itself as the callback, so the reply arrives in onRequestSuccess or
        // onRequestFailed.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "", 0, this));
    }
    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        Log.i(TAG, "url = " + url);
        Log.i(TAG, "msg = " + msg);
        dismissLoadingDialog();
        try {
           JSONObject jObject = new JSONObject(msg);
            // optInt yields 0 when the key is missing, so a reply without errorCode is handled as
            // success.
            int errorCode = jObject.optInt("errorCode");
            if (errorCode == 0) {
                Gson gson = new Gson();
                // Each section is replaced only when present and non-null. A reply that lacks
                // itemTrade, such as an action reply, therefore redraws the order already held.
                if(!jObject.isNull("itemTrade")){
                    mItemTrade = gson.fromJson(jObject.optJSONObject("itemTrade").toString(), PFGoodsBuyActivity.ItemTrade.class);
                }
                if(!jObject.isNull("options")){
                    mTradeOptions = gson.fromJson(jObject.optJSONObject("options").toString(), PFGoodsBuyActivity.Options.class);
                }
                if(!jObject.isNull("tracking")){
                    trackingInfo = jObject.optString("tracking");
                }
                // Runs only after a user action. It shows success, clears the flag, reports
                // RESULT_OK to the caller and broadcasts the change before redrawing.
                if(isButtonAction){
                    showCustomToast("操作成功");
                    isButtonAction = false;
                    setResult(RESULT_OK);
                    sendGoodsOrderChangeBroadcast();
                }
                refreshData();
            } else {
                Log.i(TAG, "errorDetail");
                // A non-zero errorCode takes the failure path, which reports a failed action and
                // stops the spinner.
                onRequestFailed(request, url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(request, url);
        }

        // A response served from pre-cache leaves the pull-to-refresh spinner running.
        if (!request.isPreCache()) {
            mListView.onRefreshComplete();
        }

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        dismissLoadingDialog();

        // The failure toast is shown only for user actions. A failed reload just stops the
        // spinner.
        if(isButtonAction){
            showCustomToast("操作失败");
            isButtonAction = false;
        }
        mListView.onRefreshComplete();
    }

    class OrderDetailAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    /**
     * Fills the order header from mItemTrade and mTradeOptions, so it needs a loaded mItemTrade
     * that includes its item.
     */
    private void refreshData() {
        mListView.getRefreshableView().getHeaderViewsCount();
        // One header or fewer is taken to mean the order header is not yet added. The header is
        // then inflated and its views looked up once, and later refreshes reuse the stored fields.
        if(mListView.getRefreshableView().getHeaderViewsCount() <=1 ){
            View head = getLayoutInflater().inflate(R.layout.list_header_good_order_detail, null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            head.setLayoutParams(params);
            // The header is added as not selectable, so tapping it does not count as a list item
            // click.
            mListView.getRefreshableView().addHeaderView(head, null, false);

            orderStatus = (TextView)head.findViewById(R.id.order_status);
            expressLayout = (RelativeLayout)head.findViewById(R.id.express_layout);
            expressName = (TextView)head.findViewById(R.id.express_name);
            expressNum = (TextView)head.findViewById(R.id.express_num);
            orderNum = (TextView)head.findViewById(R.id.order_num);
            createTime = (TextView)head.findViewById(R.id.order_create_time);
            addressLayout = (RelativeLayout)head.findViewById(R.id.address_layout);
            buyerName = (TextView)head.findViewById(R.id.person_name);
            buyerPhone = (TextView)head.findViewById(R.id.phone_num);
            buyerAddress = (TextView)head.findViewById(R.id.address);
            ItemTitle = (TextView)head.findViewById(R.id.name);
            itemQuantity = (TextView)head.findViewById(R.id.num);
            vipCut = (TextView)head.findViewById(R.id.cut);
            orderTotalFee= (TextView)head.findViewById(R.id.price);
            orderPic = (InstrumentedDraweeView)head.findViewById(R.id.photo);
            payHint = (HtmlView)head.findViewById(R.id.content);
            itemLayout = (RelativeLayout)head.findViewById(R.id.item_layout);



        }

        //订单状体
        orderStatus.setText(PFGoodsOrderStatus.valueOf(mItemTrade.status).toString());

        //订单物流
        if(mItemTrade.express != null && mItemTrade.trade_id != null)  {
            expressLayout.setVisibility(View.VISIBLE);
            expressName.setText(mItemTrade.express.name);
            expressNum.setText(mItemTrade.express_number);
            expressLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mTradeOptions != null && mTradeOptions.expressTrackingLink != null){
                        startActivity(WebViewActivity.createActivity(PFGoodsOrderDetailActivity.this, mTradeOptions.expressTrackingLink));
                    }

                }
            });
        }else{
            expressLayout.setVisibility(View.GONE);
        }

        //订单号
        orderNum.setText("订单号: "+mItemTrade.trade_id);

        //下单时间
        createTime.setText("下单时间: "+mItemTrade.create_time);

        //收货地址
        if(mItemTrade.addressee != null && mItemTrade.address != null){
            addressLayout.setVisibility(View.VISIBLE);
            buyerName.setText(mItemTrade.addressee);

            // INVISIBLE, unlike GONE, keeps the phone's space in the layout when the phone is
            // missing.
            if(mItemTrade.telephone != null) {
                buyerPhone.setVisibility(View.VISIBLE);
                buyerPhone.setText(mItemTrade.telephone);
            } else{
                buyerPhone.setVisibility(View.INVISIBLE);
            }
            buyerAddress.setText(mItemTrade.address);
        } else{
            addressLayout.setVisibility(View.GONE);
        }

        //item info
        int photoW = orderPic.getWidth();
        String url = PFInterface.imageAttachmentUrl(mItemTrade.item.icon,
                new PFInterface.Size(photoW, photoW));
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(url))
                .build();

        // Passing the old controller lets Fresco reuse it across refreshes of the same view. The
        // view's own listener is attached to the new controller.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(orderPic.getController())
                .setControllerListener(orderPic.getListener()).setAutoPlayAnimations(true).build();
        orderPic.setController(controller);

        //标题
        ItemTitle.setText(mItemTrade.item.title);

        //购买数量
        itemQuantity.setText("购买数量: "+mItemTrade.quantity);

        //总价
        orderTotalFee.setText(Html.fromHtml("订单总价: <font color='"
                + getResources().getColor(R.color.price) + "'>"
                + String.format("%s",mItemTrade.total_fee)
                + "元</font>"));

        mAdapter.notifyDataSetChanged();

        //底部footer
        switch (PFGoodsOrderStatus.valueOf(mItemTrade.status)) {
            case ORDER:
                //待付款
                payFooter.setLeftText("取消订单");
                payFooter.setRightText("付款");
                payFooter.setVisibility(View.VISIBLE);
                break;
            case PAID:
                //已支付
                payFooter.setLeftText("申请退款");
                payFooter.setRightText("");
                payFooter.setVisibility(View.VISIBLE);
                break;
            case SENT:
                //已发货
                payFooter.setRightText("确认收货");
                payFooter.setLeftText("");
                payFooter.setVisibility(View.VISIBLE);
                break;
            default:
               payFooter.setVisibility(View.GONE);
                break;
        }

        //判断是否过期：如果有expired字段判断是否大于当前时间
        if(mItemTrade.status.equals("ORDER")) {

            long curTime = PFSystemTime.sysTimeInterval();
            boolean isAlreadyExpired = Long.valueOf(mItemTrade.expire).longValue() < curTime ? true : false;
            if (isAlreadyExpired) {
                orderStatus.setText("已过期");
                orderStatus.setTextColor(getResources().getColor(R.color.black_light));
                payFooter.setVisibility(View.GONE);
            }
        }

        //付款提示
        if(!trackingInfo.isEmpty()) {
            String payHintStr = StringEscapeUtils.unescapeHtml4(trackingInfo).toString();
            payHint.loadHtml("<div>" + payHintStr + "</div>");
        }

        //跳转到商品详情
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(PFGoodsDetailActivity.createActivity(PFGoodsOrderDetailActivity.this, Integer.valueOf(mItemTrade.item_id).intValue()));
            }
        });

    }

    /**
     * Reached only from the footer, which is shown only after refreshData, so mItemTrade is loaded
     * by then. Other statuses do nothing.
     */
    @Override
    public void onLeftButton() {
        switch (PFGoodsOrderStatus.valueOf(mItemTrade.status)) {
            case ORDER:
               //待付款： 按钮左边是取消订单
                cancelOrder();
                break;
            case PAID:
                //已支付： 按钮左边是退款申请
                askForRefund();
                break;
            default:
                break;
        }

    }

    /**
     * Matches the right-hand labels set in refreshData. Statuses other than ORDER and SENT do
     * nothing.
     */
    @Override
    public void onRightButton() {
        switch (PFGoodsOrderStatus.valueOf(mItemTrade.status)) {
            case ORDER:
                //待付款 => 付款
                payOrder();
                break;
            case SENT:
                //已发货 => 确定收货
                confirmReceived();
                break;
            default:
                break;
        }
    }

    /**
     * The cancel request is sent only when the user confirms the dialog.
     */
    private void cancelOrder(){
        showAlertDialog("提示", "确定要取消吗？", new OnEnsureListener() {

            @Override
            public void ensure(boolean flag) {

                if(flag){
                    startCancelOrder();
                }
            }
        });
    }

    /**
     * The flag is set before the request, so its reply is reported as a user action. The body is a
     * JSON object carrying the trade's id.
     */
    private void startCancelOrder(){
        isButtonAction = true;
        showLoadingDialog("操作中...");
        String url = PFInterface.cancelTradeUrl();
        JSONObject data = new JSONObject();
        try {
            data.put("id",mItemTrade.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "order data -> " + data.toString());
        // The POST reply goes through the same onRequestSuccess as a reload.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data.toString(), "", this));
    }

    private void payOrder(){
        // Payment happens in PFGoodsOrderPayActivity. onActivityResult reloads this order when
        // that screen returns RESULT_OK.
        startActivityForResult(PFGoodsOrderPayActivity.createIntent(this, mItemTrade.id, false), REQUEST_PAY);
    }

    private void askForRefund(){
        // Uses the server's refundTips text when options provide it, and a default prompt
        // otherwise.
        showAlertDialog("提示", mTradeOptions != null && mTradeOptions.refundTips != null ? mTradeOptions.refundTips : "确定要退款吗？", new OnEnsureListener() {

            @Override
            public void ensure(boolean flag) {

                if(flag){
                    startRefund();
                }
            }
        });
    }
    /**
     * Same flow as startCancelOrder but sent to the refund URL.
     */
    private void  startRefund(){
        isButtonAction = true;
        showLoadingDialog("操作中...");
        String url = PFInterface.refundTradeUrl();
        JSONObject data = new JSONObject();
        try {
            data.put("id", mItemTrade.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "order data -> " + data.toString());
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data.toString(), "", this));
    }
    private void confirmReceived(){
        showAlertDialog("提示", "确定收到商品了吗？", new OnEnsureListener() {

            @Override
            public void ensure(boolean flag) {
               if(flag){
                   startConfirmReceived();
               }
            }
        });
    }
    /**
     * Same flow as startCancelOrder but sent to the received URL.
     */
    private void startConfirmReceived(){
        isButtonAction = true;
        showLoadingDialog("操作中...");
        String url = PFInterface.receivedTradeUrl();
        JSONObject data = new JSONObject();
        try {
            data.put("id", mItemTrade.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "order data -> " + data.toString());
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data.toString(), "", this));
    }

    private void sendGoodsOrderChangeBroadcast(){
        // Sent with no extras, so only the action string signals that an order changed. It follows
        // each successful user action.
        Intent intent = new Intent("NOTIFICATION_ORDER_CHANGED");
        sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);
        // Only a payment returning OK counts. RESULT_OK is passed on to this screen's caller, and
        // initEvents rebuilds the adapter and schedules a fresh load.
        if(resultCode == RESULT_OK && requestCode == REQUEST_PAY){
            setResult(RESULT_OK);
            initEvents();
        }

    }
}
