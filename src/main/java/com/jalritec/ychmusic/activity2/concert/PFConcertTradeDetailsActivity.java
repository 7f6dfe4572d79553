/*
 * Shows one concert ticket order. The activity starts from either a parcelled order Bean or a bare
 * numeric order id, renders whatever order data it already has, then fetches the order by id and
 * renders again. onCreate sets the shared fields data and oid, initViews binds views and calls
 * freshData once, and initEvents wires pull-to-refresh and starts loading, so loadContacts relies
 * on oid being set first. onRequestSuccess replaces data and options from the JSON response,
 * notifies the gift list adapter and calls freshData again. The nested Parcelable classes carry
 * the order, its gift sub-trades, recipients and parent trade between screens and also serve as
 * Gson targets.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFClassicRefreshHeader;
import com.jalritec.common.PFConcertStatus;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.StaticListView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * Implements RoboSpiceInterface to receive the order request's success and failure callbacks, and
 * PFHeaderListener for the header's left and right buttons.
 */
public class PFConcertTradeDetailsActivity extends BaseActivity implements RoboSpiceInterface, PFHeader.PFHeaderListener {

    /**
     * Intent keys read by onCreate. When both are present, the data key is checked first, so the
     * parcelled Bean wins over the bare id.
     */
    private static final String INTENT_PARAM_CONCERT_ORDER_DATA = "CONCERT_ORDER_DATA";
    private static final String INTENT_PARAM_CONCERT_ORDER_ID = "CONCERT_ORDER_ID";

    /**
     * Carries only the order id, so data stays null and the order card stays empty until the
     * network response fills it in.
     */
    public static Intent createActivity(Context inContext, int concertOrderId) {
        Intent intent = new Intent(inContext, PFConcertTradeDetailsActivity.class);
        intent.putExtra(INTENT_PARAM_CONCERT_ORDER_ID, concertOrderId);
        return intent;
    }

    /**
     * Carries the whole order so the card renders at once in initViews. The refresh request still
     * uses the id, which onCreate parses from concert.id.
     */
    public static Intent createActivity(Context inContext, Bean concert) {
        Intent intent = new Intent(inContext, PFConcertTradeDetailsActivity.class);
        intent.putExtra(INTENT_PARAM_CONCERT_ORDER_DATA, concert);
        return intent;
    }

    private static final String TAG = "PFConcertTradeDetailsActivity";
    private PFHeader mHeaderLayout;
    private HtmlView orderTip;
    private Bean data;
    private int oid; //订单ID
    private ScrollView mScrollLayout;
    private PtrFrameLayout ptrFrameLayout;
    private TextView orderID;
    private TextView quantity;
    private TextView childQuantity;
    private TextView phoneNo;
    private TextView sender;
    private StaticListView giftListView;

    private ImageView qrPhoto;
    private TextView qrNo;
    /**
     * Reuses the row holder type from the order list screen, filled here with this layout's views
     * so freshData can set the same card fields.
     */
    private PFConcertTradesActivity.StudentFragment.OrderItemHolder concertHolder;
    /**
     * Stays null until a response contains a non-null "options" object. Until then the right
     * header button does nothing and no tips are shown.
     */
    private OptionsBean options;

    /**
     * The order matters here: oid must be set before initEvents calls loadContacts. If neither
     * extra is present, oid stays 0 and the request is built for id 0.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfconcert_trade_details);
        if (getIntent().hasExtra(INTENT_PARAM_CONCERT_ORDER_DATA)) {
            data = getIntent().getParcelableExtra(INTENT_PARAM_CONCERT_ORDER_DATA);
            // data.id must be a decimal integer string. A null or non-numeric id makes
            // Integer.valueOf throw NumberFormatException during creation.
            oid = Integer.valueOf(data.id);
        } else if (getIntent().hasExtra(INTENT_PARAM_CONCERT_ORDER_ID)) {
            oid = getIntent().getIntExtra(INTENT_PARAM_CONCERT_ORDER_ID, 0);
        }
        initViews();
        initEvents();
    }

    protected void initViews() {

        //header
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        LinearLayout rightBtnlayout = (LinearLayout) mHeaderLayout.findViewById(R.id.header_layout_right);
        // Lets the right button area size itself to its label plus icon instead of using the
        // layout's fixed width.
        rightBtnlayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mHeaderLayout.getmRightBtn().setText("联系客服");
        Drawable drawable = getResources().getDrawable(R.drawable.icon_kefu);
        // setCompoundDrawables uses the drawable's own bounds, so without this call the icon would
        // have zero size and not appear.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mHeaderLayout.getmRightBtn().setCompoundDrawables(drawable, null, null, null);
        mHeaderLayout.setDefaultTitle("订单详情", "");
        mHeaderLayout.setListener(this);

        mScrollLayout = (ScrollView) findViewById(R.id.scroll);
        // The holder is built by hand rather than from a tag, because these views belong to the
        // activity layout and not to a list row.
        concertHolder = new PFConcertTradesActivity.StudentFragment.OrderItemHolder();
        concertHolder.photo = (InstrumentedDraweeView) findViewById(R.id.photo);
        concertHolder.name = (TextView) findViewById(R.id.name);
        concertHolder.num = (TextView) findViewById(R.id.num);
        concertHolder.price = (TextView) findViewById(R.id.price);
        concertHolder.status = (TextView) findViewById(R.id.status);
        concertHolder.button = (Button) findViewById(R.id.button);

        orderID = (TextView) findViewById(R.id.option_order_id);
        quantity = (TextView) findViewById(R.id.option_order_quantity);
        childQuantity = (TextView) findViewById(R.id.option_order_quantity_child);
        phoneNo = (TextView) findViewById(R.id.option_order_phone);
        sender = (TextView) findViewById(R.id.option_order_parent_name);
        qrPhoto = (ImageView) findViewById(R.id.concert_qr_photo);
        qrNo = (TextView) findViewById(R.id.concert_qr_id);
        orderTip = (HtmlView) findViewById(R.id.common_tips);
        giftListView = (StaticListView) findViewById(R.id.concert_gift_lists);
        // The adapter reads the shared data field, so its count is 0 until data has sub-trades.
        giftListView.setAdapter(new GiftAdapter());

        //刷新控件
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.store_house_ptr_frame);
        // Stops horizontal drags from starting a pull-to-refresh.
        ptrFrameLayout.disableWhenHorizontalMove(true);
        final PFClassicRefreshHeader header = new PFClassicRefreshHeader(this);
        ptrFrameLayout.setHeaderView(header);
        // The header is both the view drawn during the pull and the handler told about pull
        // states, so it can animate its text and indicator.
        ptrFrameLayout.addPtrUIHandler(header);

        findViewById(R.id.order_layout).setClickable(true);
        findViewById(R.id.order_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefers the full concert object. Otherwise it opens the detail screen by
                // concert_id, parsed as an int. With no data, or neither field set, the tap does
                // nothing.
                if(data != null && data.concert != null) {
                    startActivity(PFConcertDetailActivity.createActivity(PFConcertTradeDetailsActivity.this, data.concert));
                } else if(data != null && !TextUtils.isEmpty(data.concert_id)) {
                    startActivity(PFConcertDetailActivity.createActivity(PFConcertTradeDetailsActivity.this,
                            Integer.valueOf(data.concert_id)));
                }
            }
        });
        // Renders the intent-supplied order straight away. With only an id, data is null and this
        // pass shows nothing from the order.
        freshData();

    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Checks the ScrollView rather than the passed content view, so a pull starts a
                // refresh only when the scroll view is already at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mScrollLayout, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Every refresh, whether pulled by hand or started by autoRefresh, issues its own
                // request through loadContacts.
                loadContacts();
            }
        });

        // The 300 ms delay gives the layout time to be laid out before autoRefresh(true) plays the
        // header animation. Its onRefreshBegin then issues a request alongside the direct call
        // below.
        ptrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrameLayout.autoRefresh(true);
            }
        }, 300);
        loadContacts();

    }


    public void onBuy(View v) {
    }

    /**
     * Fills every order view from the shared data and options fields. It is called once from
     * initViews and again after each response. The order part runs only when both data and
     * data.concert exist. The tips part runs on its own, so options can render while data is still
     * null.
     */
    private void freshData() {
        if (data != null && data.concert != null) {
            concertHolder.name.setText(data.concert.title);
            concertHolder.num.setText(PFDateFormat.getMineTime(data.concert.show_time));
            concertHolder.price.setText(data.concert.location);
            // The status label comes from PFGoodsOrderStatus.ValueOf of the raw status string. For
            // paid or finished orders the next block replaces it with the amount paid.
            concertHolder.status.setText(PFGoodsOrderStatus.ValueOf(data.status).toString());
            if (PFGoodsOrderStatus.ValueOf(data.status) == PFGoodsOrderStatus.PAID || PFGoodsOrderStatus.ValueOf(data.status) == PFGoodsOrderStatus.FINISHED) {
                // For example, total_fee "120" shows the paid-amount label followed by 120 and the
                // currency unit, coloured red.
                concertHolder.status.setText("实际付款:" + data.total_fee + "元");
                concertHolder.status.setTextColor(getResources().getColor(R.color.state_red));
            }
            // This button shows the concert's own status, not the order's, and takes its
            // background from the same PFConcertStatus value.
            concertHolder.button.setText(PFConcertStatus.ValueOf(data.concert.status).toString());
            concertHolder.button.setBackgroundResource(PFConcertStatus.ValueOf(data.concert.status).getBackgroundRes());

            InstrumentedDraweeView draweeView = concertHolder.photo;
            int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            // The concert icon field must be a numeric attachment id. The image URL asks for a
            // square of the normal photo size in pixels.
            String url = PFInterface.imageAttachmentUrl(Integer.valueOf(data.concert.icon), new PFInterface.Size(size,
                    size));
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
                    Uri.parse(url)
            ).build();
            // Passing the old controller lets Fresco reuse it when the view is rebound on refresh.
            // The view's own listener is kept so its instrumentation still gets events.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(draweeView.getController())
                    .setControllerListener(draweeView.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            draweeView.setController(controller);

            orderID.setText(data.trade_id);
            quantity.setText(data.quantity + "张");
            // isChildEnable is true only for a positive child ticket count, so a count of "0"
            // keeps the child row hidden.
            if(data.isChildEnable()) {
                childQuantity.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_child).setVisibility(View.VISIBLE);
                childQuantity.setText(data.quantity_child + "张");
            }
            // A parent trade means this order was received from someone else. That buyer's
            // nickname is shown from parentTrade's user.
            if(data.isSenderEnable()) {
                findViewById(R.id.layout_parent_user).setVisibility(View.VISIBLE);
                sender.setVisibility(View.VISIBLE);
                sender.setText(data.parentTrade.getUser().nickname);
            }
            // An empty or null link hides the whole QR block, and the code line below is still
            // set.
            createQRImage(data.qrcode_link);
            qrNo.setText("识别码: " + data.code);
            // The gift section is hidden when the list is null or empty. The adapter itself is
            // notified in onRequestSuccess, not here.
            if(data.subTrades == null || data.subTrades.size() == 0) {
                findViewById(R.id.gift_layout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.gift_layout).setVisibility(View.VISIBLE);
            }
        }

        if(options != null && !TextUtils.isEmpty(options.tradeTips)) {
            String des = options.tradeTips;
            // The tips arrive HTML-escaped; unescaping turns "&lt;b&gt;" back into "<b>" so
            // HtmlView renders markup rather than entity text.
            des = StringEscapeUtils.unescapeHtml4(des).toString();
            // Wrapping the unescaped tips in one div gives the HTML fragment a single enclosing
            // element before HtmlView loads it.
            orderTip.loadHtml("<div>" + des + "</div>");
        }
    }

    /**
     * Draws the QR code for url directly at the ImageView's layout size and shows it. It needs
     * explicit pixel sizes for that ImageView's layout width and height, because WRAP_CONTENT and
     * MATCH_PARENT are negative constants, not sizes.
     */
    private void createQRImage(String url) {
        try {
            if (url == null || "".equals(url) || url.length() < 1) {
                findViewById(R.id.qr_layout).setVisibility(View.GONE);
                return;
            }
            findViewById(R.id.qr_layout).setVisibility(View.VISIBLE);
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // UTF-8 is declared so that non-ASCII characters in the link are encoded as UTF-8
            // bytes.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

            int QR_WIDTH = qrPhoto.getLayoutParams().width;
            int QR_HEIGHT = qrPhoto.getLayoutParams().height;
            // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);

            // 二维矩阵转为一维像素数组,也就是一直横着排了
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            // The pixels are stored row by row. With QR_WIDTH 300, the module at x=5, y=2 goes to
            // index 2*300+5 = 605.
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (matrix.get(x, y)) {
                        // Set modules become opaque black and unset ones opaque white. The full
                        // alpha byte keeps the bitmap from being transparent.
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }

            // ARGB_8888 matches the 32-bit ARGB ints in the array. The stride passed to setPixels
            // equals QR_WIDTH, matching the row-major layout above.
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            // 通过像素数组生成bitmap
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            qrPhoto.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // An encoding failure is only printed. The QR block stays visible, with whatever image
            // it held before.
            e.printStackTrace();
        }
    }

    private void loadContacts() {
        // Builds the order URL from oid, so loadContacts must not run before onCreate has set it.
        String url = PFInterface.concertTradeUrl(oid);
        RoboSpiceInstance instance =
                RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this);
        putNetworkTask(instance);

    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String response, final String url) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "size = " + url);
                Log.i(TAG, "size = " + response);
                dismissLoadingDialog();

                try {
                    JSONObject object = new JSONObject(response);
                    // optInt returns 0 when errorCode is missing, so a response with no errorCode
                    // field is treated as a success.
                    int errorCode = object.optInt("errorCode");
                    if (errorCode == 0) {
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();
                            // A missing or null "concertTrade" keeps the previous data, so a
                            // sparse response does not blank the screen.
                            if(!object.isNull("concertTrade")) {
                                data = gson.fromJson(object.optJSONObject("concertTrade").toString(), Bean.class);
                                ((BaseAdapter)giftListView.getAdapter()).notifyDataSetChanged();
                            }
                            if(!object.isNull("options")) {
                                options = gson.fromJson(object.optJSONObject("options").toString(), OptionsBean.class);
                            }
                        }
                    } else {
                        // A non-zero errorCode, and likewise a JSON parse error below, goes
                        // through the failure path: an alert is shown and the refresh header is
                        // closed.
                        onRequestFailed(request, url);
                        Log.i(TAG, "errorDetail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onRequestFailed(request, url);
                }
                // Runs after success and failure alike. On failure it simply redraws the existing
                // data and options.
                freshData();
                // Pre-cache responses leave the pull header alone. Only live responses end the
                // refresh animation.
                if (!request.isPreCache()) {
                    ptrFrameLayout.refreshComplete();
                }

            }
        });
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAlertDialog("提示", "网络请求失败，请稍后重试");
                ptrFrameLayout.refreshComplete();
            }
        });
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        if(options != null) {
            String url = !TextUtils.isEmpty(options.serviceLink) ? options.serviceLink : PFInterface.concertTradeServiceUrl();
            startActivity(WebViewActivity.createActivity(this, url));
        }
    }

    /**
     * Caches the views of one gift row. getView looks them up again on every call and stores them
     * here.
     */
    static class GiftUserHolder {
        TextView phone;
        TextView name;
        TextView num;
        TextView status;
        TextView numChild;
    }

    /**
     * Lists the order's gift sub-trades from the shared data field. getItem and getItemId return
     * placeholders, so the list relies on position alone.
     */
    private class GiftAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns 0 while data or its sub-trade list is null, so getView is never asked for a
            // row before data arrives.
            return data == null || data.subTrades == null ? 0 : data.subTrades.size();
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
            GiftUserHolder holder;
            // A recycled view without a tag is treated like a new one and inflated again, so every
            // row that is reused carries a holder.
            if (convertView == null || convertView.getTag() == null) {
                LayoutInflater inflater = LayoutInflater.from(PFConcertTradeDetailsActivity.this);
                convertView = inflater.inflate(R.layout.layout_concert_gift_user_item, null);
                holder = new GiftUserHolder();
                convertView.setTag(holder);
            } else {
                holder = (GiftUserHolder) convertView.getTag();
            }

            holder.phone = (TextView) convertView.findViewById(R.id.phone);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.num = (TextView) convertView.findViewById(R.id.num);
            holder.numChild = (TextView) convertView.findViewById(R.id.num_child);
            holder.status = (TextView) convertView.findViewById(R.id.checkin);

            SubTrade detail = data.subTrades.get(position);
            // The named gift recipient takes precedence. Failing that, the claiming user's
            // nickname is shown with a blank phone.
            if (detail.getGiftUser() != null) {
                holder.name.setText(detail.getGiftUser().getName());
                holder.phone.setText(detail.getGiftUser().getPhone());
            } else if (detail.getUser() != null) {
                holder.name.setText(detail.getUser().nickname);
                holder.phone.setText("");
            }
            holder.num.setText("门票: " + detail.quantity);
            boolean hasChild = detail.isChildEnable();
            if (hasChild) {
                holder.numChild.setText("儿童票: " + detail.quantity_child);
            } else {
                holder.numChild.setText("");
            }
            // A sub-trade counts as claimed once it has a user. The check field is not read here.
            if(detail.getUser() == null) {
                holder.status.setText("未领取");
                holder.status.setTextColor(getResources().getColor(R.color.state_red));
            } else {
                holder.status.setText("已领取");
                holder.status.setTextColor(getResources().getColor(R.color.state_green));
            }
            return convertView;
        }
    }

    /**
     * Order model used both as an intent extra and as the Gson target for "concertTrade". Gson
     * fills the public fields by matching their names to JSON keys, so renaming a field breaks
     * parsing.
     */
    public static class Bean implements Parcelable {

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.trade_id);
            dest.writeString(this.concert_id);
            dest.writeString(this.user_id);
            dest.writeString(this.quantity);
            dest.writeString(this.quantity_child);
            dest.writeString(this.price);
            dest.writeString(this.total_fee);
            dest.writeString(this.expire);
            dest.writeString(this.code);
            dest.writeString(this.status);
            dest.writeString(this.create_time);
            dest.writeString(this.qrcode_link);
            dest.writeParcelable(this.concert, flags);
            // A null list is written as a length of -1, which createTypedArrayList reads back as
            // null, so null and empty lists stay distinct.
            dest.writeTypedList(this.subTrades);
            dest.writeParcelable(this.parentTrade, flags);
        }

        public Bean() {
        }

        protected Bean(Parcel in) {
            this.id = in.readString();
            this.trade_id = in.readString();
            this.concert_id = in.readString();
            this.user_id = in.readString();
            this.quantity = in.readString();
            this.quantity_child = in.readString();
            this.price = in.readString();
            this.total_fee = in.readString();
            this.expire = in.readString();
            this.code = in.readString();
            this.status = in.readString();
            this.create_time = in.readString();
            this.qrcode_link = in.readString();
            // The concert's class loader is passed so the unparcelling step can find
            // PFConcertDetailActivity.Bean.
            this.concert = in.readParcelable(PFConcertDetailActivity.Bean.class.getClassLoader());
            this.subTrades = in.createTypedArrayList(SubTrade.CREATOR);
            this.parentTrade = in.readParcelable(ParentTrade.class.getClassLoader());
        }

        /**
         * Android calls this CREATOR to rebuild a Bean from a parcel and to allocate typed arrays
         * of Beans.
         */
        public static final Creator<Bean> CREATOR = new Creator<Bean>() {
            @Override
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            @Override
            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };

        public boolean isChildEnable() {
            // Empty or null gives false, "0" gives false and "2" gives true. A non-numeric count
            // throws NumberFormatException.
            return !TextUtils.isEmpty(quantity_child) && Integer.valueOf(quantity_child) > 0;
        }

        /**
         * A parent trade marks this order as received from another buyer. freshData then shows
         * that buyer's row.
         */
        public boolean isSenderEnable() {
            return parentTrade != null;
        }

        public String id;
        public String trade_id;
        public String concert_id;
        public String user_id;
        public String quantity;
        public String quantity_child;
        public String price;
        public String total_fee;
        public String expire;
        public String code;
        public String status;
        public String create_time;
        public String qrcode_link;
        public PFConcertDetailActivity.Bean concert;
        public ArrayList<SubTrade> subTrades;
        public ParentTrade parentTrade;
    }

    /**
     * One gift portion of an order, as listed by GiftAdapter. The fields are private, but Gson
     * still fills them by reflection from the JSON keys.
     */
    public static class SubTrade implements Parcelable {
        public static final Creator<SubTrade> CREATOR = new Creator<SubTrade>() {
            @Override
            public SubTrade createFromParcel(Parcel source) {
                return new SubTrade(source);
            }

            @Override
            public SubTrade[] newArray(int size) {
                return new SubTrade[size];
            }
        };

        private String id;
        private String parent_id;
        private String user_id;
        private String quantity;
        private String quantity_child;
        private String checkin;
        /**
         * Filled when the portion was sent to a named recipient. GiftAdapter shows its name and
         * phone in preference to user.
         */
        private GiftUser giftUser;
        /**
         * Set once someone claims the portion. GiftAdapter marks the row as claimed whenever this
         * is non-null.
         */
        private PFConcertDetailActivity.UserBean user;


        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getParent_id() {
            return parent_id;
        }

        public void setParent_id(String parent_id) {
            this.parent_id = parent_id;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getQuantity() {
            return quantity;
        }

        public void setQuantity(String quantity) {
            this.quantity = quantity;
        }

        public String getQuantity_child() {
            return quantity_child;
        }

        public void setQuantity_child(String quantity_child) {
            this.quantity_child = quantity_child;
        }

        public String getCheckin() {
            return checkin;
        }

        public void setCheckin(String checkin) {
            this.checkin = checkin;
        }

        public GiftUser getGiftUser() {
            return giftUser;
        }

        public void setGiftUser(GiftUser giftUser) {
            this.giftUser = giftUser;
        }

        public PFConcertDetailActivity.UserBean getUser() {
            return user;
        }

        public void setUser(PFConcertDetailActivity.UserBean user) {
            this.user = user;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.parent_id);
            dest.writeString(this.user_id);
            dest.writeString(this.quantity);
            dest.writeString(this.quantity_child);
            dest.writeString(this.checkin);
            dest.writeParcelable(this.giftUser, 0);
            dest.writeParcelable(this.user, 0);
        }

        public SubTrade() {
        }

        protected SubTrade(Parcel in) {
            this.id = in.readString();
            this.parent_id = in.readString();
            this.user_id = in.readString();
            this.quantity = in.readString();
            this.quantity_child = in.readString();
            this.checkin = in.readString();
            this.giftUser = in.readParcelable(GiftUser.class.getClassLoader());
            this.user = in.readParcelable(PFConcertDetailActivity.UserBean.class.getClassLoader());
        }

        /**
         * Same rule as Bean.isChildEnable: only a positive numeric child count gives true.
         */
        public boolean isChildEnable() {
            return !TextUtils.isEmpty(quantity_child) && Integer.valueOf(quantity_child) > 0;
        }
    }

    /**
     * Recipient details of a gifted portion. Only name and phone are shown, and portrait just
     * travels through the parcel.
     */
    public static class GiftUser implements Parcelable {
        public static final Creator<GiftUser> CREATOR = new Creator<GiftUser>() {
            @Override
            public GiftUser createFromParcel(Parcel source) {
                return new GiftUser(source);
            }

            @Override
            public GiftUser[] newArray(int size) {
                return new GiftUser[size];
            }
        };

        private String name;
        private String portrait;
        private String phone;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPortrait() {
            return portrait;
        }

        public void setPortrait(String portrait) {
            this.portrait = portrait;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.portrait);
            dest.writeString(this.phone);
        }

        public GiftUser() {
        }

        protected GiftUser(Parcel in) {
            this.name = in.readString();
            this.portrait = in.readString();
            this.phone = in.readString();
        }
    }

    /**
     * The trade this order was received from. freshData uses only its user's nickname.
     */
    public static class ParentTrade implements Parcelable {
        public static final Creator<ParentTrade> CREATOR = new Creator<ParentTrade>() {
            @Override
            public ParentTrade createFromParcel(Parcel source) {
                return new ParentTrade(source);
            }

            @Override
            public ParentTrade[] newArray(int size) {
                return new ParentTrade[size];
            }
        };

        private String id;
        private String trade_id;
        private String concert_id;
        private String user_id;
        private PFConcertDetailActivity.UserBean user;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTrade_id() {
            return trade_id;
        }

        public void setTrade_id(String trade_id) {
            this.trade_id = trade_id;
        }

        public String getConcert_id() {
            return concert_id;
        }

        public void setConcert_id(String concert_id) {
            this.concert_id = concert_id;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public PFConcertDetailActivity.UserBean getUser() {
            return user;
        }

        public void setUser(PFConcertDetailActivity.UserBean user) {
            this.user = user;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.trade_id);
            dest.writeString(this.concert_id);
            dest.writeString(this.user_id);
            dest.writeParcelable(this.user, 0);
        }

        public ParentTrade() {
        }

        protected ParentTrade(Parcel in) {
            this.id = in.readString();
            this.trade_id = in.readString();
            this.concert_id = in.readString();
            this.user_id = in.readString();
            this.user = in.readParcelable(PFConcertDetailActivity.UserBean.class.getClassLoader());
        }
    }

    /**
     * Gson target for the response's "options" object. serviceLink feeds the right header button
     * and tradeTips feeds the tips HTML.
     */
    class OptionsBean {

        public String serviceLink;
        public String tradeTips;
    }
}
