/*
 * Shows one goods item passed in by Intent, lets the user choose a quantity and fill in the
 * delivery fields the item's options define, and posts a trade order to the server. onCreate reads
 * the goods bean and options, builds the views, attaches listeners, then works out the VIP
 * discount label and the total price. Every delivery field reports to afterTextChanged, which
 * enables the buy button only when required fields are filled and keeps typed text in a static map
 * for the next visit. A successful order response is parsed by Gson into the nested Parcelable
 * classes, handed to the pay screen, and this activity finishes.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.CourseScrollView;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumView;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.ScrollViewListener;
import com.jalritec.common.VerticalScrollView;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFConvertActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * 确认购买
 */
public class PFGoodsBuyActivity extends BaseActivity implements View.OnClickListener,
        PFHeader.PFHeaderListener, TextWatcher, PFNumView.NumChangeListener {

    /**
     * Intent extra keys. createActivity writes them and onCreate reads them, so both sides must
     * use these same constants.
     */
    private static final String INTENT_PARAM_GOODS = "INTENT_PARAM_GOODS";
    private static final String INTENT_PARAM_GOODS_ID = "INTENT_PARAM_GOODS_ID";
    private static final String INTENT_PARAM_GOODS_OPTIONS = "INTENT_PARAM_GOODS_OPTIONS";
    private static final String TAG = "PFGoodsBuyActivity";
    static final String registerRequestTag = "registerRequestTag";

    /**
     * Passed to setResult as the result code in onRightClicked, so the caller receives 100 rather
     * than RESULT_OK.
     */
    public static final int requestCodeRegister = 100;

    private PFHeader mHeaderLayout;
    private Button buyButton;

    private TextView mGoodsTitle;
    private TextView mGoodsPrice;
    private TextView mGoodsLeft;
    private PFNumView mNumView;
    private TextView mTotalPrice;
    private View mSaleView;
    private TextView mSaleText;
    private HtmlView payHint = null;

    /**
     * Goods bean from the Intent. initViews, freshData and onChanged use it without null checks,
     * so the activity needs INTENT_PARAM_GOODS to be present.
     */
    private PFConvertActivity.Bean data;
    private int goodsId;
    /**
     * Discount ratio, where 0 means no discount. Only freshData sets it, and only for a VIP user.
     * isOnsale treats a value strictly between 0 and 1 as a discount.
     */
    float saleValue = 0;

    /**
     * The most recent formatted total, written by onChanged on every quantity change.
     */
    private String totalPrice; //总价格
    /**
     * Options from the detail screen. They supply the delivery fields, max_quantity and tips, and
     * may be null.
     */
    private PFGoodsDetailActivity.Options mOptions;

    /**
     * Both of these are filled from the order response, and the pay screen opens only when both
     * are non-null.
     */
    private ItemTrade mItemTrade = null;
    private Options mTradeOptions = null;

    /**
     * Keyed by Express.field. A duplicate field name replaces the earlier entry here and in
     * expressTextMap, so only the last cell with that name is validated and sent.
     */
    private HashMap<String, PFGoodsDetailActivity.Express> expressMap = new HashMap<String, PFGoodsDetailActivity.Express>();
    private LinearLayout expressLayout = null;
    /**
     * expressInputText is static, so it is shared by every instance of this activity.
     * expressInputText is keyed only by field name, so the same field on other goods is prefilled
     * with the same text.
     */
    private HashMap<String, EditText> expressTextMap = new HashMap<String, EditText>();
    /**
     * Stays false while initViews builds the cells. The afterTextChanged calls made during setup
     * then only update the button and write nothing into expressInputText.
     */
    private boolean editTextInited = false;
    private static HashMap<String, String> expressInputText = new HashMap<String, String>();

    private String mName;
    private String mAddress;
    private String mPhone;

    private VerticalScrollView mScrollView = null;

    /**
     * Packs the bean, its id as an Integer and the options under the three keys onCreate reads
     * back.
     */
    public static Intent createActivity(Context context,
                                        PFConvertActivity.Bean goods,
                                        PFGoodsDetailActivity.Options operations) {
        Intent it = new Intent();
        it.setClass(context, PFGoodsBuyActivity.class);
        it.putExtra(INTENT_PARAM_GOODS, goods);
        it.putExtra(INTENT_PARAM_GOODS_ID, Integer.valueOf(goods.id));
        it.putExtra(INTENT_PARAM_GOODS_OPTIONS, operations);
        return it;
    }

    /**
     * Points at the live activity, set in onCreate and cleared in onDestroy. A second instance's
     * onCreate replaces it, and whichever instance is destroyed first sets it to null.
     */
    public static PFGoodsBuyActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        Intent it = getIntent();
        // Without this extra, data stays null and initViews fails when it reads data.icon.
        if (it.hasExtra(INTENT_PARAM_GOODS)) {
            PFConvertActivity.Bean goods = it.getParcelableExtra(INTENT_PARAM_GOODS);
            data = goods;
            goodsId = it.getIntExtra(INTENT_PARAM_GOODS_ID, 0);
            mOptions = it.getParcelableExtra(INTENT_PARAM_GOODS_OPTIONS);
        }

        // The layout must be set before initViews calls findViewById. initViews must run before
        // initEvents, which attaches listeners to those views. freshData comes last because it
        // uses mSaleView, mNumView and mTotalPrice.
        setContentView(R.layout.activity_pfgoods_buy);

        initViews();
        initEvents();
        freshData();
        setDefaultPayType();
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Only repeats freshData, so onCreate computes the discount and the total twice.
     */
    private void setDefaultPayType() {
        freshData();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.registerActivity_header);
        mHeaderLayout.setDefaultTitle("填写购买信息", "");

        buyButton = (Button) findViewById(R.id.button_login_activity_main);

        // one input cell per express field, restoring previously typed text
        expressLayout = (LinearLayout) findViewById(R.id.express_layout);
        if (mOptions != null && mOptions.express != null && null != expressLayout) {
            for (int i = 0; i < mOptions.express.size(); i++) {
                PFGoodsDetailActivity.Express exp = mOptions.express.get(i);
                expressMap.put(exp.field, exp);

                View item = getLayoutInflater().inflate(R.layout.layout_express_cell, null, false);
                EditText inputField = (EditText) item.findViewById(R.id.input_field);
                inputField.setTag(exp.field);
                // The listener is attached before the saved text is restored, so setText below
                // also triggers afterTextChanged.
                inputField.addTextChangedListener(this);
                expressTextMap.put(exp.field, inputField);
                // A type other than these two keeps the EditText's default line mode. A null type
                // throws NullPointerException.
                if (exp.type.equals("textfield")) {
                    inputField.setSingleLine(true);
                } else if (exp.type.equals("text")) {
                    inputField.setSingleLine(false);
                }
                // An empty or missing placeholder falls back to the field title as the hint.
                if (exp.placeholder != null && !exp.placeholder.isEmpty())
                    inputField.setHint(exp.placeholder);
                else
                    inputField.setHint(exp.title);

                expressLayout.addView(item);

                String preText = expressInputText.get(exp.field);
                if (preText != null) {
                    inputField.setText(preText);
                }
                // The argument is ignored. This call re-evaluates the button after each cell is
                // added, so an empty required field with no saved text leaves buying disabled from
                // the start.
                this.afterTextChanged(null);
            }
            // Set only after every cell exists, so typing from now on is recorded in
            // expressInputText.
            editTextInited = true;

        }

        mGoodsTitle = (TextView) findViewById(R.id.goods_title);
        mGoodsPrice = (TextView) findViewById(R.id.goods_price);
        mGoodsLeft = (TextView) findViewById(R.id.goods_left);
        mNumView = (PFNumView) findViewById(R.id.goods_num);
        mTotalPrice = (TextView) findViewById(R.id.total_price);
        mSaleView = findViewById(R.id.layout_onsale);
        mSaleText = (TextView) findViewById(R.id.value_onsale);
        payHint = (HtmlView) findViewById(R.id.content);

        InstrumentedDraweeView itemPic = (InstrumentedDraweeView) findViewById(R.id.item_pic);
        // The width read at this point is used for both sides of the requested image size, so the
        // request is square.
        int picWidth= itemPic.getWidth();
        String url = PFInterface.imageAttachmentUrl(data.icon,new PFInterface.Size(picWidth,picWidth));
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
        // Passing the old controller lets Fresco reuse it instead of building a fresh one.
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(itemPic.getController());
        DraweeController controller = builder.setControllerListener(itemPic.getListener()).setAutoPlayAnimations(true).build();
        itemPic.setController(controller);

        mGoodsTitle.setText(data.title);

        AccountInfoManager.sharedManager().isVip();
        // integer part is shown larger than the decimals
        String dou = PFNumberFormat.getPrice(Double.valueOf(data.rmb));
        // The dot is escaped because split takes a regex. If getPrice returned "12.50", the parts
        // would be "12" and "50", and the label would show a big "12" followed by ".50元".
        String[] doubleStr = dou.split("\\.");
        String priceInt = null;
        // An empty split result happens only when the formatted price holds nothing but dots. The
        // raw rmb string is then shown instead.
        if (doubleStr.length > 0)
            priceInt = doubleStr[0];
        else
            priceInt = data.rmb;
        // Shows the integer part alone. When there is a fractional part, the setText below
        // replaces this with integer plus decimals.
        mGoodsPrice.setText(Html.fromHtml("<big><font color='"
                + getResources().getColor(R.color.price) + "'>" + String.format("%s", priceInt) + "</font></big>" + "元"));
        if (doubleStr.length > 1) {
            mGoodsPrice.setText(Html.fromHtml("<big><font color='"
                    + getResources().getColor(R.color.price) + "'>" + doubleStr[0] + "</font></big>"
                    + "<font color='" + getResources().getColor(R.color.price) + "'>" + "." +  doubleStr[1] + "</font>元"));
        }

        // quantity must parse as an integer, otherwise NumberFormatException is thrown. Zero or
        // less hides the label but keeps its space, since INVISIBLE is used rather than GONE.
        if (null != data.quantity && Integer.valueOf(data.quantity) > 0) {
            mGoodsLeft.setText("库存: " + data.quantity + "件");
        } else {
            mGoodsLeft.setVisibility(View.INVISIBLE);
        }

        // A positive max_quantity takes precedence. Otherwise stock is the limit when it is set,
        // so a non-null data.quantity must parse as an integer here.
        if (mOptions != null && mOptions.max_quantity > 0) {
            mNumView.setMax(Integer.valueOf(mOptions.max_quantity));
        } else if (null != data.quantity) {
            mNumView.setMax(Integer.valueOf(data.quantity));
        }

        if (null != mOptions && null != mOptions.tips) {
            // Entities in the tips, such as &lt;b&gt;, are turned back into markup before the
            // HtmlView renders them inside a div.
            String s = StringEscapeUtils.unescapeHtml4(mOptions.tips).toString();
            payHint.loadHtml("<div>" + s + "</div>");
        }

        mScrollView = (VerticalScrollView) findViewById(R.id.scroll_view);
        // Both callbacks do nothing, so scrolling triggers no behaviour here.
        mScrollView.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollChanged(CourseScrollView scrollView, int x, int y, int oldx, int oldy) {

            }

            @Override
            public void onScrollChanged(VerticalScrollView scrollView, int x, int y, int oldx, int oldy) {

            }
        });
        // Posted to the current thread's looper, this scrolls the page back to the top once
        // LIST_DELAY_LOAD_TIME milliseconds have passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mScrollView.smoothScrollTo(0, 0);
            }
        }, AppConstants.LIST_DELAY_LOAD_TIME);
    }


    /**
     * Called twice from onCreate and again after an order response carries itemTrade. It ends by
     * recomputing the total for the current quantity.
     */
    private void freshData() {

        // For a non-VIP user, saleValue is not reset here, so it keeps its previous value (0
        // unless set earlier).
        if (AccountInfoManager.sharedManager().isVip()) {
            saleValue = data.onsaleValeuRmb();
        }

        if (isOnsale()) {
            mSaleView.setVisibility(View.VISIBLE);
            // The ratio is scaled by ten before formatting. For example, 0.85 passes 8.5 to
            // getOnsale for the "会员…折" label.
            mSaleText.setText(String.format("会员%s折", PFNumberFormat.getOnsale(saleValue * 10)));
        } else {
            mSaleView.setVisibility(View.GONE);
        }
        onChanged(mNumView.getNum());

    }

    private boolean isOnsale() {
        // Strict bounds: 0 (no discount) and 1 (full price) both hide the sale row.
        return saleValue > 0 && saleValue < 1;
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        buyButton.setOnClickListener(this);
        mNumView.setListener(this);
    }

    /**
     * Compares one unit's price with the user's RMB balance. It returns Rmb when the balance
     * covers that unit, otherwise Coin. The discounted price is chosen by isOnsale, not by VIP
     * status and rmb_vip as in onChanged. Float.valueOf throws on a null or non-numeric price.
     */
    private PayType getFitType() {

        float price = 0;

        if (isOnsale()) {
            price = Float.valueOf(data.rmb_vip);
        } else {
            price = Float.valueOf(data.rmb);
        }

        if (price <= AccountInfoManager.sharedManager().userPropertyRMB())
            return PayType.Rmb;

        return PayType.Coin;
    }

    /**
     * matches() needs the whole string to be digits. "13800" gives true, while "+86 138" and ""
     * give false.
     */
    private boolean matchPhone(String phone) {
        Pattern pattern = Pattern.compile("(\\d{1,})");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    /**
     * Trims first, so a field holding only spaces counts as empty. A null EditText throws.
     */
    private boolean isNull(EditText editText) {
        String text = editText.getText().toString().trim();
        return null == text || 0 >= text.length() ? true : false;
    }

    private boolean validatePhone() {
        mPhone = null;
        return false;
    }

    private boolean validateAddress() {
        mAddress = null;
        return true;
    }

    private boolean validateName() {
        mName = null;
        return true;
    }

    private String getBuyType() {
        return "cash";
    }

    /**
     * Only the buy button is handled; clicks from any other view are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_login_activity_main:
                generateOrder();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the order JSON from userId, itemId, price and quantity, plus one key per delivery
     * field, then posts it. An empty required field shows a toast and returns before the loading
     * dialog, so no request is sent. HashMap iteration order is unspecified, so the field named in
     * that toast is not necessarily the topmost one.
     */
    private void generateOrder() {
        String url = PFInterface.itemTradeOrderUrl();
        boolean isVip = AccountInfoManager.sharedManager().isVip();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("itemId", this.data.id);
            // Uses the same unit-price rule as onChanged, but sends the price string itself. A
            // non-numeric rmb_vip makes Double.valueOf throw.
            jsonObject.put("price", isVip && this.data.rmb_vip != null && Double.valueOf(this.data.rmb_vip) > 0 ? this.data.rmb_vip : this.data.rmb);
            jsonObject.put("quantity", mNumView.getNum());

            Iterator<Map.Entry<String, PFGoodsDetailActivity.Express>> iter = expressMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, PFGoodsDetailActivity.Express> entry = iter.next();
                String tmpField = entry.getKey();
                PFGoodsDetailActivity.Express tmpExp = entry.getValue();
                EditText edit = expressTextMap.get(tmpField);
                if (tmpExp.required != 0) {
                    if (isNull(edit)) {
                        showCustomToast("请填写" + tmpExp.title);
                        return;
                    }
                }
                // The field name becomes the JSON key directly. A field named "price" or
                // "quantity" would therefore overwrite the value put above.
                jsonObject.put(tmpExp.field, edit.getText().toString().trim());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "jsonStr = " + jsonObject.toString());

        // Each callback below dismisses this dialog, on success and on failure.
        showLoadingDialog("正在提交订单");
        // Inside this callback, data is the response body string and hides the goods field of the
        // same name.
        RoboSpiceInstance springReq = RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String data, String url) {
                Log.i(TAG, "url = " + url + ", msg = " + data);
                dismissLoadingDialog();
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // optInt returns 0 when errorCode is absent, so a response without it is
                    // treated as success.
                    int errorCode = jsonObject.optInt("errorCode");
                    if (errorCode == 0) {
                        Gson gson = new Gson();
                        if (!jsonObject.isNull("itemTrade")) {
                            mItemTrade = gson.fromJson(jsonObject.optJSONObject("itemTrade").toString(), ItemTrade.class);
                            freshData();
                        }

                        if (!jsonObject.isNull("options")) {
                            mTradeOptions = gson.fromJson(jsonObject.optJSONObject("options").toString(), Options.class);
                        }

                        // Both objects are needed. A success response that lacks either one still
                        // ends in the failure toast.
                        if (null != mItemTrade && null != mTradeOptions) {
                            startActivity(PFGoodsOrderPayActivity.createIntent(PFGoodsBuyActivity.this, mItemTrade, mTradeOptions, true));
                            // Finishing here means Back from the pay screen does not return to
                            // this form.
                            finish();
                        } else {
                            showCustomToast("提交订单失败");
                        }
                    } else {
                        showCustomToast("失败" + "\n错误详情:" + jsonObject.optString("errorDetail"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissLoadingDialog();
                    showCustomToast("提交订单失败");
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {
                dismissLoadingDialog();
                showCustomToast("提交订单失败");
            }
        });
        putNetworkTask(springReq);
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // Reports requestCodeRegister as the result code before closing.
        setResult(requestCodeRegister);
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // enable buying only when every required field is filled; remember typed text
        boolean isEnable = true;
        // Runs for every keystroke in any cell and checks all of them, not just the cell that
        // changed.
        Iterator<Map.Entry<String, PFGoodsDetailActivity.Express>> iter = expressMap
                .entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, PFGoodsDetailActivity.Express> entry = iter.next();
            String tmpField = entry.getKey();
            PFGoodsDetailActivity.Express tmpExp = entry.getValue();
            EditText edit = expressTextMap.get(tmpField);
            if (tmpExp.required != 0) {
                if (isNull(edit)) {
                    isEnable = false;
                }
            }
            if (edit != null && editTextInited == true) {
                String tag = (String) edit.getTag();
                String value = edit.getText().toString();
                // The tag was set to the field name in initViews. The check makes sure the text is
                // saved under that cell's own field.
                if (tag.equals(tmpField)) {
                    expressInputText.put(tmpField, value);
                }
            }
        }
        buyButton.setEnabled(isEnable);
    }

    /**
     * The unit price is rmb_vip for a VIP user whenever it is set and above zero, otherwise rmb.
     * Example: rmb_vip "8.5" and 3 units gives getMoney(25.5).
     */
    @Override
    public void onChanged(int value) {
        // Multiplies the quantity by the unit price. A null or non-numeric rmb throws
        // NumberFormatException when the VIP branch does not apply.
        double perPrice;
        if (AccountInfoManager.sharedManager().isVip() && data.rmb_vip != null && !(Double.valueOf(data.rmb_vip) <= 0)) {
            perPrice = Double.valueOf(data.rmb_vip);
        } else {
            perPrice = Double.valueOf(data.rmb);
        }
        String total = PFNumberFormat.getMoney(value * perPrice);
        totalPrice = total;
        mTotalPrice.setText(total + "元");
    }

    /**
     * The order response's options, parsed by Gson and passed on to the pay screen. The Parcel
     * constructor must read fields in exactly the order writeToParcel writes them.
     */
    public static class Options implements Parcelable {

        public ArrayList<PayOptions> payOptions;
        public String payTips;
        public String refundTips;
        public String expressTrackingLink;
        public String serviceLink;

        public static final Parcelable.Creator<Options> CREATOR = new Parcelable.Creator<Options>() {
            @Override
            public Options createFromParcel(Parcel source) {
                return new Options(source);
            }

            @Override
            public Options[] newArray(int size) {
                return new Options[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Pairs with createTypedArrayList in the Parcel constructor. Both use
            // PayOptions.CREATOR for each element.
            dest.writeTypedList(payOptions);
            dest.writeString(this.payTips);
            dest.writeString(this.refundTips);
            dest.writeString(this.expressTrackingLink);
            dest.writeString(this.serviceLink);
        }

        public Options() {
        }

        protected Options(Parcel in) {
            this.payOptions = in.createTypedArrayList(PayOptions.CREATOR);
            this.payTips = in.readString();
            this.refundTips = in.readString();
            this.expressTrackingLink = in.readString();
            this.serviceLink = in.readString();
        }
    }

    /**
     * One payment channel entry inside Options. Its write and read sequences match field by field,
     * and icon is the only int.
     */
    public static class PayOptions implements Parcelable {

        public String pay_channel;
        public String title;
        public int icon;
        public String details;

        public static final Parcelable.Creator<PayOptions> CREATOR = new Parcelable.Creator<PayOptions>() {
            @Override
            public PayOptions createFromParcel(Parcel source) {
                return new PayOptions(source);
            }

            @Override
            public PayOptions[] newArray(int size) {
                return new PayOptions[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.pay_channel);
            dest.writeString(this.title);
            dest.writeInt(this.icon);
            dest.writeString(this.details);
        }

        public PayOptions() {
        }

        protected PayOptions(Parcel in) {
            this.pay_channel = in.readString();
            this.title = in.readString();
            this.icon = in.readInt();
            this.details = in.readString();
        }
    }

    /**
     * The goods summary nested in ItemTrade. Its four strings are written and read in the same
     * order.
     */
    public static class Item implements Parcelable {

        public String title;
        public String icon;
        public String type;
        public String details;

        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.icon);
            dest.writeString(this.type);
            dest.writeString(this.details);
        }

        public Item() {
        }

        protected Item(Parcel in) {
            this.title = in.readString();
            this.icon = in.readString();
            this.type = in.readString();
            this.details = in.readString();
        }
    }

    /**
     * Distinct from PFGoodsDetailActivity.Express, which describes input fields. This one is the
     * object nested in ItemTrade.
     */
    public static class Express implements Parcelable {

        public String name;
        public String com;
        public String icon;

        public static final Parcelable.Creator<Express> CREATOR = new Parcelable.Creator<Express>() {
            @Override
            public Express createFromParcel(Parcel source) {
                return new Express(source);
            }

            @Override
            public Express[] newArray(int size) {
                return new Express[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.com);
            dest.writeString(this.icon);
        }

        public Express() {
        }

        protected Express(Parcel in) {
            this.name = in.readString();
            this.com = in.readString();
            this.icon = in.readString();
        }
    }

    /**
     * The trade record from the order response. Every scalar field is a String, as Gson fills it.
     * The Parcel constructor must mirror writeToParcel's order exactly, ending with item and
     * express.
     */
    public static class ItemTrade implements Parcelable {

        public String id;
        public String trade_id;
        public String item_id;
        public String user_id;
        public String status;
        public String quantity;
        public String price;
        public String total_fee;
        public String attributes;
        public String remark;
        public String addressee;
        public String address;
        public String telephone;
        public String expire;
        public String pay_channel;
        public String pay_id;
        public String purchase_date;
        public String send_date;
        public String express_company;
        public String express_number;
        public String received_date;
        public String create_time;
        public String modify_time;

        public Item item;
        public Express express;

        public static final Parcelable.Creator<ItemTrade> CREATOR = new Parcelable.Creator<ItemTrade>() {
            @Override
            public ItemTrade createFromParcel(Parcel source) {
                return new ItemTrade(source);
            }

            @Override
            public ItemTrade[] newArray(int size) {
                return new ItemTrade[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.trade_id);
            dest.writeString(this.item_id);
            dest.writeString(this.user_id);
            dest.writeString(this.status);
            dest.writeString(this.quantity);
            dest.writeString(this.price);
            dest.writeString(this.total_fee);
            dest.writeString(this.attributes);
            dest.writeString(this.remark);
            dest.writeString(this.addressee);
            dest.writeString(this.address);
            dest.writeString(this.telephone);
            dest.writeString(this.expire);
            dest.writeString(this.pay_channel);
            dest.writeString(this.pay_id);
            dest.writeString(this.purchase_date);
            dest.writeString(this.send_date);
            dest.writeString(this.express_company);
            dest.writeString(this.express_number);
            dest.writeString(this.received_date);
            dest.writeString(this.create_time);
            dest.writeString(this.modify_time);
            // writeParcelable records the class name or a null marker. This lets the constructor
            // read item and express back with their class loaders even when they are null.
            dest.writeParcelable(this.item, 0);
            dest.writeParcelable(this.express, 0);
        }

        public ItemTrade() {
        }

        protected ItemTrade(Parcel in) {
            this.id = in.readString();
            this.trade_id = in.readString();
            this.item_id = in.readString();
            this.user_id = in.readString();
            this.status = in.readString();
            this.quantity = in.readString();
            this.price = in.readString();
            this.total_fee = in.readString();
            this.attributes = in.readString();
            this.remark = in.readString();
            this.addressee = in.readString();
            this.address = in.readString();
            this.telephone = in.readString();
            this.expire = in.readString();
            this.pay_channel = in.readString();
            this.pay_id = in.readString();
            this.purchase_date = in.readString();
            this.send_date = in.readString();
            this.express_company = in.readString();
            this.express_number = in.readString();
            this.received_date = in.readString();
            this.create_time = in.readString();
            this.modify_time = in.readString();
            this.item = in.readParcelable(Item.class.getClassLoader());
            this.express = in.readParcelable(Express.class.getClassLoader());
        }
    }

    /**
     * Each constant carries a display label, which both getName and toString return.
     */
    enum PayType {
        Rmb("余额"),
        Coin("约豆"),
        NULL("");

        private String name;

        public String getName() {
            return name;
        }

        PayType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Maps a display label back to its constant, and any other text gives NULL. It differs
         * from the built-in valueOf, which matches constant names, and a null argument throws.
         */
        public static PayType ValueOf(String name) {
            return name.equals("余额") ? Rmb : name.equals("约豆") ? Coin : NULL;
        }
    }
}
