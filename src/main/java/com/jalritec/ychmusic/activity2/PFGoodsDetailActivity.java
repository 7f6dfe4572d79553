/*
 * Shows one goods item's details in the header of a pull-to-refresh list and lets a logged-in user
 * go on to buy it. The activity starts from an intent that carries either a parcelled Bean with
 * its id, or only an id. A passed Bean fills the header at once, and a delayed refresh then
 * fetches the item detail URL for goodsId. The network callback parses "item" into data, redraws
 * the header through freshData, and parses "options" into mOptions. Buying needs both data and
 * mOptions, and the nested Options and Express types carry the purchase options through parcels.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFBuyFooter;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.PFPhotoViewPager;
import com.jalritec.config.AppConstants;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFConvertActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PFGoodsDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface, PullToRefreshBase.OnRefreshListener,
        PFBuyFooter.BuyListener {
    private static final String TAG = "PFGoodsDetailActivity";
    /**
     * Points at the live activity from the end of onCreate until onDestroy, and is null otherwise,
     * so static callers must check it before use.
     */
    public static PFGoodsDetailActivity instance = null;

    private static final String INTENT_PARAM_GOODS_ID = "INTENT_PARAM_GOODS_ID";
    private static final String INTENT_PARAM_GOODS = "INTENT_PARAM_GOODS";

    private PullToRefreshListView mListView;
    private GoodsDetailAdapter mAdapter;

    private PFHeader mHeaderLayout;

    private TextView title, price;
    private Button price_tail;
    private HtmlView content;
    private PFPhotoViewPager photoViewPager;

    PFConvertActivity.Bean  data;

    int goodsId;

    private  PFBuyFooter mBuyFooter;

    /**
     * Builds an intent that carries the whole Bean, so the header can be drawn before the network
     * reply; the id extra is still added because the refresh request is keyed on goodsId.
     */
    public static Intent createActivity(Context context, PFConvertActivity.Bean gift) {
        Intent intent = new Intent();
        intent.setClass(context, PFGoodsDetailActivity.class);
        intent.putExtra(INTENT_PARAM_GOODS, gift);
        intent.putExtra(INTENT_PARAM_GOODS_ID, Integer.valueOf(gift.id));
        return intent;
    }

    /**
     * Builds an intent with only the id; data stays null, so the header stays empty until the
     * first detail response arrives.
     */
    public static Intent createActivity(Context context, int goodsId) {
        Intent intent = new Intent();
        intent.setClass(context, PFGoodsDetailActivity.class);
        intent.putExtra(INTENT_PARAM_GOODS_ID, goodsId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        instance = this;

        // The Bean extra is checked first, since the Bean intent also holds the id; with neither
        // extra, goodsId keeps its default of 0.
        if(intent.hasExtra(INTENT_PARAM_GOODS)) {
            data = intent.getParcelableExtra(INTENT_PARAM_GOODS);
            goodsId  = intent.getIntExtra(INTENT_PARAM_GOODS_ID, 0);

        } else if(intent.hasExtra(INTENT_PARAM_GOODS_ID)) {
            goodsId = intent.getIntExtra(INTENT_PARAM_GOODS_ID, 0);
        }

        // The layout must be set before initViews, because initViews looks up views by id and
        // freshData writes into them.
        setContentView(R.layout.activity_pfgoods_detail);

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
        // The header's right button is hidden, so onRightClicked has nothing to do.
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("商品", "");

        mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
        // 填充列表头部视图
        View head = getLayoutInflater().inflate(R.layout.common_goodsdetail_listhead_layout, null);
        photoViewPager = (PFPhotoViewPager) head.findViewById(R.id.photopager);

        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        head.setLayoutParams(layoutParams);
        // All goods content (photos, title, price, details) lives in this header view, not in
        // adapter rows.
        mListView.getRefreshableView().addHeaderView(head);
        title = (TextView) head.findViewById(R.id.title);
        price = (TextView) head.findViewById(R.id.price);
        content = (HtmlView) head.findViewById(R.id.content);

        price_tail = (Button) head.findViewById(R.id.price_tail);

        // On the first call this runs before any layout pass, so only a Bean passed in the intent
        // shows here.
        freshData();

        //底部购买bar
        mBuyFooter = (PFBuyFooter) findViewById(R.id.im_chat_foot_ly);
        mBuyFooter.setListener(this);
    }

    /**
     * Copies the fields of data into the header views; each field is written only when present, so
     * a reply that lacks a field keeps what the view already shows.
     */
    private void freshData() {
        if(data!=null) {
            if (data.imgs != null) {
                // imgs is a comma-separated list; a string with no comma becomes a single-element
                // array.
                String[] urls = data.imgs.split(",");
                photoViewPager.loadPostAds(urls);
            }

            if (!TextUtils.isEmpty(data.title)) {
                title.setText(data.title);
            }

            if (!TextUtils.isEmpty(data.rmb)) {
                // split takes a regex, so the dot is escaped. If getPrice returned "12.50",
                // pricess would be ["12", "50"]; with no dot, the array holds only the whole
                // string.
                String[] pricess = PFNumberFormat.getPrice(Double.valueOf(data.rmb)).split("\\.");
                String np = pricess.length > 0 ? pricess[0] : data.rmb;

                // This sets the whole-number form first; the next branch overwrites it when there
                // is a fractional part, which is drawn in normal size after a dot.
                price.setText(Html.fromHtml("<big><font color='"+getResources().getColor(R.color.price)+"'>"+String.format("%s",np)+"</font></big>"+"元"));

                if(pricess.length>1)
                 price.setText(Html.fromHtml("<big><font color='"+getResources().getColor(R.color.price)+"'>"+pricess[0]+"</font></big>" +
                         "<font color='"+getResources().getColor(R.color.price)+"'>." + pricess[1] +"</font>元"));
            }

            Log.i(TAG,"text html = "+price.getText().toString().trim());

            if (!TextUtils.isEmpty(data.details)) {
                // details arrives HTML-escaped and is unescaped before HtmlView renders it; the
                // div wrap gives the fragment one root element.
                String det = StringEscapeUtils.unescapeHtml4(data.details).toString();
                content.loadHtml("<div>"+det+"</div>");
            }

            // The member-discount tag is shown only when isOnsaleFit holds, but its text is set
            // either way. The value from onsaleValeuFit is multiplied by 10 before formatting, so
            // a value of 0.8 is passed to getOnsale as 8.
            price_tail.setVisibility(data.isOnsaleFit()?View.VISIBLE:View.GONE);
            price_tail.setText(String.format("会员%s折", PFNumberFormat.getOnsale(data.onsaleValeuFit()*10.0f)));

            // Measured widths are 0 before the first layout pass, so during the call from
            // initViews the weight test below fails and weight stays 0.
            int tail_right = findViewById(R.id.price).getMeasuredWidth();

            int tail_tail = findViewById(R.id.price_tail_layout).getMeasuredWidth();

            int layout_all = findViewById(R.id.price_layout).getMeasuredWidth();

            Log.d(TAG, "tail_right:" + tail_right);
            Log.d(TAG, "tail_right:" + tail_tail);
            Log.d(TAG, "tail_right:" + layout_all);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)findViewById(R.id.price).getLayoutParams();

            // The weight is reset to 0 on every call, so a price that once overflowed does not
            // keep taking the spare space after it gets shorter.
            params.weight = 0.0f;

            // 价格与折扣标签放不下时让价格占满剩余空间
            if(tail_right >0  && tail_tail>0 && (tail_right+tail_tail)>=layout_all){
                params.weight = 1.0f;
            }
        }
    }

    @Override
    protected void initEvents() {
        // The adapter's getCount returns 0, so the list shows only the header and the
        // pull-to-refresh frame.
        mAdapter = new GoodsDetailAdapter();
        mListView.setAdapter(mAdapter);
        mHeaderLayout.setListener(this);
        mListView.setOnRefreshListener(this);

            // The first load is started after LIST_DELAY_LOAD_TIME rather than inside onCreate, so
            // the refresh indicator shows once the list is on screen.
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
        this.finish();
    }

    @Override
    public void onRightClicked() {
        // NA
    }


    /**
     * The tag "freshRequestTag" must match the check in onRequestSuccess; a response under any
     * other tag is not parsed.
     */
    private void loadContacts() {
        String url = PFInterface.itemDetailUrl(goodsId);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    /**
     * Posts a redeem request whose body holds the logged-in userId and number as itemId. When the
     * reply has errorCode 0, it reloads the page and the user's properties.
     */
    private void ConvertGift(String type, int number) {
        String url = PFInterface.itemRedeemUrl("type");

        JSONObject json = new JSONObject();
        try {
            json.put("userId", AccountInfoManager.sharedManager().loginUserId());
            json.put("itemId", number);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The dialog is dismissed in the success callback before its reply is parsed.
        showLoadingDialog("加载中");
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, json.toString(), "", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                PFGoodsDetailActivity.this.dismissLoadingDialog();
                try {
                    JSONObject result = new JSONObject(msg);
                    int err = result.optInt("errorCode");
                    if (err == 0) {
                        Handler handler = new Handler();

                        // A 0 ms post queues the reload after this callback returns rather than
                        // running it inside it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.setRefreshing();
                                // the served PullToRefresh does not call the refresh listener from setRefreshing
                                onRefresh(mListView);
                            }
                        }, 0);
                        AccountInfoManager.sharedManager().reloadUserProperty();
                        showCustomToast("成功");
                    } else {
                        showCustomToast("失败" + "\n错误详情:" + result.optString("errorDetail"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showCustomToast("失败");
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {
                showCustomToast("网络失败");
            }
        }));
    }

    /**
     * The callback may arrive off the main thread, so all view work is moved onto the UI thread.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance request, final String stringResult, final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG , "size = "+url);
                Log.i(TAG , "size = "+stringResult);

                PFGoodsDetailActivity.this.dismissLoadingDialog();

                try {
                    JSONObject result = new JSONObject(stringResult);

                    // optInt returns 0 when the key is missing, so a reply without errorCode
                    // counts as success.
                    int errCode = result.optInt("errorCode");
                    if (errCode == 0) {
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();
                            // isNull is true for both a missing key and a JSON null, so the
                            // matching field keeps its old value in either case.
                            if(!result.isNull("item")) {
                                JSONObject items = result.optJSONObject("item");
                                PFGoodsDetailActivity.this.data = gson.fromJson(items.toString(), PFConvertActivity.Bean.class);
                                PFGoodsDetailActivity.this.freshData();
                            }

                            if(!result.isNull("options")) {
                                JSONObject options = result.optJSONObject("options");
                                PFGoodsDetailActivity.this.mOptions = gson.fromJson(options.toString(), Options.class);
                            }

                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // A non-zero errorCode goes down the same path as a network failure, which
                        // ends the pull-to-refresh.
                        onRequestFailed(request, url);
                        Log.i(TAG, "errorDetail");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only responses that are not pre-cache responses end the refresh indicator.
                if(!request.isPreCache())
                    mListView.onRefreshComplete();
            }
        });
    }

    /**
     * Only the "loadRequestTag" tag shows the order-error alert; every other tag, including detail
     * refreshes, just ends the refresh on the UI thread.
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
            dismissLoadingDialog();
            showAlertDialog("提示", "定单生成异常，请稍后重试");
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListView.onRefreshComplete();
                }
            });
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        loadContacts();
    }

    @Override
    public void onCollect() {

    }

    @Override
    public void onBuy() {
        // A user who is not logged in is sent to phone login, and the purchase is not resumed
        // afterwards.
        if(!AccountInfoManager.sharedManager().isUserLogined()) {
            this.startActivity(PFPhoneLoginActivity.class);
            return;
        }

        // Buying does nothing until a detail response has filled both data and options.
        if(data!=null && mOptions!=null)
            this.startActivity(PFGoodsBuyActivity.createActivity(this, data, mOptions));
    }

    /**
     * Purchase limits and the express fields to fill in, parsed by Gson from the "options" object
     * and parcelled to the buy screen.
     */
    public static class Options implements Parcelable  {
        ArrayList<Express> express;
        int max_quantity;
        String tips;

        public static final Creator<Options> CREATOR = new Creator<Options>() {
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
            // The write order here must match the read order in Options(Parcel); a mismatch would
            // read each field from the wrong slot.
            dest.writeTypedList(express);
            dest.writeInt(this.max_quantity);
            dest.writeString(this.tips);
        }

        public Options() {
        }

        protected Options(Parcel in) {
            // createTypedArrayList reads the list written by writeTypedList with Express.CREATOR.
            this.express = in.createTypedArrayList(Express.CREATOR);
            this.max_quantity = in.readInt();
            this.tips = in.readString();
        }
    }

    /**
     * One express form field (field key, title, placeholder, type, required flag), built by Gson
     * from the options JSON.
     */
    public static class Express implements Parcelable {
        String field;
        String title;
        String placeholder;
        String type;
        int required;

        public static final Creator<Express> CREATOR = new Creator<Express>() {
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
            // These five writes must stay in the same order as the reads in Express(Parcel).
            dest.writeString(this.field);
            dest.writeString(this.title);
            dest.writeString(this.placeholder);
            dest.writeString(this.type);
            dest.writeInt(this.required);
        }

        public Express() {
        }

        protected Express(Parcel in) {
            this.field = in.readString();
            this.title = in.readString();
            this.placeholder = in.readString();
            this.type = in.readString();
            this.required = in.readInt();
        }
    }

    /**
     * Set only by a successful detail response with a non-null "options" entry; onBuy checks it
     * for null.
     */
    private Options mOptions;
    /**
     * Declares two view types, but the list always has zero rows, so getView is never called for a
     * row.
     */
    private class GoodsDetailAdapter extends BaseAdapter {

        int TYPE_COUNT = 2;
        int TYPE_PRICE = 0, TYPE_CONTENT = 1;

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
}
