/*
 * Lets the user build and pay for a concert ticket order. onCreate reads the concert bean and its
 * options from the intent. The screen shows a buyer ticket counter, a child ticket counter when
 * the concert allows children, and a list of friends who receive gift tickets, and it recomputes
 * the total whenever any of these counts changes. The commit button posts the order; a successful
 * response is parsed into the nested Bean, and startPay then picks Alipay, WeChat or cash payment
 * from the selected option. Every successful path ends in transToOrderDetail. The fields
 * paySelected, selectedPayIndex and radioButtonHashMap keep the pay-option list and its radio
 * buttons in step, and recievers is shared by the recipient adapter, freshTotal and the order
 * body.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumView;
import com.jalritec.common.PFNumberFormat;
import com.jalritec.common.PFPayer;
import com.jalritec.common.StaticListView;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtil;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFBindPhoneActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity2.PFMoneyActivity;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * The activity is its own RoboSpice callback, which serves only the cash-payment request, and its
 * own PayerListener for the Alipay and WeChat payers. The order request uses a separate anonymous
 * callback.
 */
public class PFParticpationActivity extends BaseActivity implements
          AdapterView.OnItemClickListener ,PFHeader.PFHeaderListener ,RoboSpiceInterface, PFPayer.PayerListener {

     /**
      * Holds one flag per entry in mOptions.payOptions. After onCreate and after each onItemClick,
      * exactly one flag is true. PayTypeAdapter.getView copies these flags into the radio buttons,
      * so recycled rows show the right choice.
      */
     private boolean [] paySelected;
     private ScrollView scrollView;
     private PFHeader mHeaderLayout;

     /**
      * The concert being ordered, from the "data" extra. It supplies the id, the title, the adult
      * and child price strings, and whether child tickets are allowed.
      */
     private PFConcertDetailActivity.Bean mData = null;
     /**
      * Comes from the "options" extra. Its payOptions list sets the size of paySelected and the
      * row count of PayTypeAdapter, and its payTips is shown as HTML.
      */
     private PFConcertDetailActivity.OptionsBean mOptions = null;

     private TextView concertTitle = null;
     private TextView concertPrice = null ;
     private PFNumView mNumView = null ;

     private TextView concertPriceChild = null ;
     private PFNumView mNumViewChild = null ;

     private TextView totalFee = null;
     private LinearLayout telephontLayout = null;
     private TextView telephone = null;
    private ListView payList =null;
    private PayTypeAdapter payTypeAdapter = null;
    private HtmlView payTips = null;

    private Button commitButton = null;

    private StaticListView recieverList = null;
    private RecieverAdapter recieverAdapter = null;
    /**
     * Gift recipients. Each new one is inserted at index 0, and RecieverAdapter row i shows
     * element i - 1 because row 0 is the fixed "add" row.
     */
    private ArrayList<Reciever> recievers = new ArrayList<Reciever>();


    /**
     * Index into mOptions.payOptions that startPay reads once the order has been created.
     */
    private int selectedPayIndex = 0 ;
    /**
     * Set from the "concertTrade" object in the order response. Its id is sent to every payment
     * request and to the success screen.
     */
    private Bean mConcertTrade = null;

    /**
     * Stores both beans under the keys "data" and "options", which onCreate reads back.
     */
    public static Intent createIntent(Context context, PFConcertDetailActivity.Bean bean,
                                                   PFConcertDetailActivity.OptionsBean options){
        Intent intent = new Intent(context,PFParticpationActivity.class);
        intent.putExtra("data",bean);
        intent.putExtra("options",options);
        return intent;
    }

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_particpation);

        Intent intent = getIntent();
        mData = intent.getParcelableExtra("data");
        mOptions = intent.getParcelableExtra("options");
        // This must run before initViews. initViews measures the pay list, which calls
        // PayTypeAdapter.getView, which indexes paySelected by position.
        paySelected = new boolean[mOptions.payOptions.size()];
        // Preselects the first option; for example, three options give {true, false, false}.
        for(int i = 0 ; i < paySelected.length ;i++){
            paySelected[i] = i == 0 ;
        }
        initViews();
        initEvents();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        if (AccountInfoManager.sharedManager().loginUserPhoneNum() != null && !AccountInfoManager.sharedManager().loginUserPhoneNum().isEmpty()) {
            telephontLayout.setVisibility(View.VISIBLE);
            telephone.setText(AccountInfoManager.sharedManager().loginUserPhoneNum());
            findViewById(R.id.arrow).setVisibility(View.GONE);
            telephontLayout.setClickable(false);
        } else {
            telephontLayout.setVisibility(View.VISIBLE);
            telephone.setText("还没有绑定手机，去绑定");
            findViewById(R.id.arrow).setVisibility(View.VISIBLE);
            telephontLayout.setClickable(true);
            telephontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(PFParticpationActivity.this, PFBindPhoneActivity.class));
                }
            });
        }
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader)findViewById(R.id.registerActivity_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("提交订单", "");
        mHeaderLayout.setListener(this);
        scrollView = (ScrollView)findViewById(R.id.scroll_view);
        concertTitle = (TextView)findViewById(R.id.concert_title);
        concertPrice = (TextView)findViewById(R.id.single_fee);
        mNumView = (PFNumView)findViewById(R.id.goods_num);

        concertPriceChild = (TextView)findViewById(R.id.single_fee_child);
        mNumViewChild = (PFNumView)findViewById(R.id.goods_child_num);

        totalFee = (TextView)findViewById(R.id.total_fee);
        telephontLayout = (LinearLayout)findViewById(R.id.telephone_layout);
        telephone = (TextView)findViewById(R.id.telephone);

        payList = (ListView) findViewById(R.id.pay_type_list);
        payTypeAdapter = new PayTypeAdapter();

        payTips = (HtmlView) findViewById(R.id.content);
        commitButton = (Button) findViewById(R.id.button_login_activity_main);

        recieverList = (StaticListView) findViewById(R.id.pay_reciever_list);
        recieverAdapter = new RecieverAdapter();
        recieverList.setAdapter(recieverAdapter);
        // Only row 0, the "add" row, reacts to a tap. It opens PFPickRecieverActivity with request
        // code 100, and the picked recipient comes back through onActivityResult.
        recieverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(i == 0 ) {
                    Intent intent = new Intent(PFParticpationActivity.this,PFPickRecieverActivity.class);
                    PFParticpationActivity.this.startActivityForResult(intent,100);
                }
            }
        });

        // Prices are shown as the raw string from the bean followed by the yuan suffix.
        concertTitle.setText(mData.title);
        concertPrice.setText(mData.price + "元");
        // The buyer's own ticket count starts at 1 and may be lowered to 0.
        mNumView.setMin(0);
        mNumView.setNum(1);

        // The child price and counter rows appear only for concerts that allow children, and the
        // child count starts at 0.
        if(mData.isChildAble()){
            findViewById(R.id.price_layout_child).setVisibility(View.VISIBLE);
            findViewById(R.id.num_layout_child).setVisibility(View.VISIBLE);
            mNumViewChild.setMin(0);
            mNumViewChild.setNum(0);
            concertPriceChild.setText(mData.price_child + "元");
        }

        // At this point the child count is 0 and there are no recipients, so adult price × 1
        // matches what freshTotal would compute.
        String total = PFNumberFormat.getPrice(Float.valueOf(mData.price) * mNumView.getNum());
        totalFee.setText(total);
        // Same phone-row logic as onRestart, except that clickability is not changed here.
        if(AccountInfoManager.sharedManager().loginUserPhoneNum()!= null && !AccountInfoManager.sharedManager().loginUserPhoneNum().isEmpty()){
            telephontLayout.setVisibility(View.VISIBLE);
            telephone.setText(AccountInfoManager.sharedManager().loginUserPhoneNum());
            findViewById(R.id.arrow).setVisibility(View.GONE);
        }else {
            telephontLayout.setVisibility(View.VISIBLE);
            telephone.setText("还没有绑定手机，去绑定");
            findViewById(R.id.arrow).setVisibility(View.VISIBLE);
            telephontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(PFParticpationActivity.this, PFBindPhoneActivity.class));
                }
            });
        }
        // payTips arrives with HTML entities escaped. It is unescaped and wrapped in a div that
        // sets a 14-size grey font before HtmlView renders it.
        if(mOptions != null && mOptions.payTips != null){
            String s = StringEscapeUtils.unescapeHtml4(mOptions.payTips).toString();
            payTips.loadHtml( "<div style='font-size:14;color:#afafaf'>" + s + "</div>");
        }
        payList.setAdapter(payTypeAdapter);
        payList.setOnItemClickListener(this);
        payTypeAdapter.notifyDataSetChanged();
        // Sets the pay list's height to fit all its rows, since it sits inside the scroll view.
        // This measuring pass also fills radioButtonHashMap.
        setListViewHeightBasedOnChildren(payList);

        // One listener serves both the adult and child counters; any change recomputes the whole
        // total.
        PFNumView.NumChangeListener numListener = new PFNumView.NumChangeListener() {
            @Override
            public void onChanged(int num) {
                freshTotal();
            }
        };
        mNumView.setListener(numListener);
        mNumViewChild.setListener(numListener);

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCommitButton();
            }
        });

        // Entry 0 exists only if the measuring pass inflated the first pay row. Checking it makes
        // the widget agree with paySelected[0].
        if( radioButtonHashMap.get(0) != null ){
            radioButtonHashMap.get(0).setChecked(true);
            selectedPayIndex = 0 ;
        }
    }

    /**
     * Adds the buyer's tickets and every recipient's tickets at the same unit prices. Example:
     * price "50", price_child "30", buyer 2 adults + 1 child, and one recipient with 1 adult gives
     * 100 + 30 + 50 = 180. Child terms count only when isChildAble() is true.
     */
    private void freshTotal(){
        float totalPrice = Float.valueOf(mData.price) * mNumView.getNum()
                           +(mData.isChildAble() ? Float.valueOf(mData.price_child) * mNumViewChild.getNum() : 0)  ;
        for(Reciever reciever : recievers){
            float totalPriceOfThisReciever = Float.valueOf(mData.price) * reciever.getTicketNum()
                    + (mData.isChildAble() ? Float.valueOf(mData.price_child) * reciever.getChildNum() : 0) ;
            totalPrice += totalPriceOfThisReciever ;
        }
        String total = PFNumberFormat.getPrice(totalPrice);
        totalFee.setText(total);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && data != null ){
            Reciever reciever = data.getParcelableExtra("RECIEVER");
            recievers.add(0,reciever);
            recieverAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Adds up the measured height of every adapter row, plus one divider between each pair of
     * rows, and sets that as the ListView's fixed height. Example: 3 rows of 60 px with 1 px
     * dividers gives 180 + 2 = 182 px.
     */
    public  void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        int len = listAdapter.getCount() ;
        for (int i = 0; i < len ; i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // 计算子项View 的宽高
            listItem.measure(0, 0);
            // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() -1));
        listView.setLayoutParams(params);
    }

    @Override
    protected void initEvents() {

    }

    /**
     * Maps a list position to its radio button. A position is recorded only when PayTypeAdapter
     * inflates a fresh row for it.
     */
    private HashMap<Integer,RadioButton> radioButtonHashMap = new HashMap<Integer,RadioButton>();
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        for(int j = 0 ; j < radioButtonHashMap.size() ; j ++){
            radioButtonHashMap.get(j).setChecked(false);
        }
        radioButtonHashMap.get(i).setChecked(true);
        for (int j = 0; j < paySelected.length; j++) {
            paySelected[j] = j == i;
        }
        selectedPayIndex = i ;
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    //提交订单
    private void onCommitButton(){

        String url = PFInterface.concertTradeOrder2Url();
        JSONObject object = new JSONObject();
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("concertId", mData.id);
            object.put("price", mData.price);
            object.put("quantity", mNumView.getNum() );
            if(mData.isChildAble()) {
                object.put("priceChild", mData.price_child);
                object.put("quantityChild", mNumViewChild.getNum() );
            }
            JSONArray gifts = new JSONArray();
            if( recievers.size() > 0 ) {
                for (Reciever reciever : recievers) {
                    JSONObject gift = new JSONObject();
                    gift.put("name",reciever.name);
                    gift.put("phone",reciever.phone);
                    gift.put("quantity",reciever.ticketNum);
                    gift.put("quantityChild",reciever.childNum);
                    gifts.put( gift );
                }
                object.put("gifts",gifts);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both callbacks below dismiss this dialog.
        showLoadingDialog("提交订单...");
        // Uses its own anonymous callback, so the order response never reaches the activity's
        // onRequestSuccess, which is reserved for cash payment.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(), "otherRequestTag", new RoboSpiceInterface() {

            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {

                PFParticpationActivity.this.dismissLoadingDialog();
                try {
                    JSONObject object = new JSONObject(msg);
                    // Code 0 with a non-null "concertTrade" is parsed by Gson into Bean, and
                    // payment starts. Any code other than 0 and 5 is reported as a failure. Code 5
                    // ends here, with the dialog already dismissed.
                    int errorCode = object.optInt("errorCode");
                    if (errorCode == 0) {
                        Gson gson = new Gson();
                        if (!object.isNull("concertTrade")) {
                            mConcertTrade = gson.fromJson(object.optJSONObject("concertTrade").toString(), Bean.class);
                        }
                        if( mConcertTrade != null ) {
                            startPay();
                        }
                    } else if (errorCode != 5) {
                        onRequestFailed(request, url);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparsable response is reported the same way as a network failure.
                    onRequestFailed(request, url);
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {

                showCustomToast("订单生成失败，请检查网络");
                PFParticpationActivity.this.dismissLoadingDialog();
            }
        }));
    }

    /**
     * Checks that selectedPayIndex is within range, then chooses by the option's pay_channel
     * string: "alipay" and "wxpay" start the matching PFPayer, and "CASH_RMB" calls payWithCash.
     * Any other channel does nothing.
     */
    private void startPay( ){
        if (selectedPayIndex >= mOptions.payOptions.size()) {
            showCustomToast("支付失败");
            return;
        }
        PFConcertDetailActivity.PayOptionBean payOption = mOptions.payOptions.get(selectedPayIndex);
        // The payers receive a PFInsertCoinActivity.Bean with only the trade id set. Their outcome
        // returns through onPayFailed and onPaySeccuss.
        PFInsertCoinActivity.Bean mBean = new PFInsertCoinActivity.Bean();
        mBean.id = mConcertTrade.id;
        PFPayer mPlayer;
        if (payOption.pay_channel.equals("alipay")) {
            String url = PFInterface.alipayConcertTradePayUrl();
            mPlayer = new PFPayer.PFPayerTradeAlipay(this, mBean, url);
            mPlayer.setListener(this);
            mPlayer.startPay();
        } else if (payOption.pay_channel.equals("wxpay")) {
            String url = PFInterface.weixinPayConcertTradeUrl();
            mPlayer = new PFPayer.PFPayerTradeWeichat(this, mBean, url);
            mPlayer.setListener(this);
            mPlayer.startPay();
        }else if(payOption.pay_channel.equals("CASH_RMB")){
            payWithCash();
        }
    }

    /**
     * Posts {"id": trade id} to the cash-pay URL. The activity itself is the callback, so the
     * reply is handled by onRequestSuccess and onRequestFailed below.
     */
    public void payWithCash(){
        showLoadingDialog("提交中,请稍后...");
        try{
            String url = PFInterface.concertTradeCashPayUrl();
            JSONObject data = new JSONObject();
            data.put("id",mConcertTrade.id);
            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(null,url, data.toString(),"",this);
            putNetworkTask(instance);
        }catch(Exception e ){
        }
    }

    @Override
    public void onPayFailed(PFPayer payer, Error error) {
        showCustomToast( error != null ? error.getMessage() : "支付失败");
    }

    @Override
    public void onPaySeccuss(PFPayer payer) {
        transToOrderDetail();
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PFParticpationActivity.this.dismissLoadingDialog();
            }
        });
        try {
            JSONObject object = new JSONObject(msg);
            int errorCode = object.optInt("errorCode");
             if (errorCode == 0) {
                 AccountInfoManager.sharedManager().reloadUserProperty();
                 transToOrderDetail();
             } else if (errorCode != 5) {
                onRequestFailed(request, url);
            }else if( errorCode == 5 ){
                 showAlertDialog("错误",object.optString("errorDetail"),"充值", new OnEnsureListener() {
                     @Override
                     public void ensure(boolean isOK) {
                         startActivity(new Intent(PFParticpationActivity.this,PFMoneyActivity.class));
                     }
                 });
             }
        }catch(JSONException e ){
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        showCustomToast("支付失败");
        PFParticpationActivity.this.dismissLoadingDialog();
    }

    /**
     * Opens PFParticpationSuccessActivity with the trade id parsed as an integer, finishes the
     * open concert detail screen if there is one, broadcasts "NOTIFICATION_CONCERT_ORDER_ADD", and
     * then finishes this screen.
     */
    private void transToOrderDetail( ){
        startActivity(PFParticpationSuccessActivity.createIntent(PFParticpationActivity.this,mData,mOptions,Integer.valueOf(mConcertTrade.id)));
        if(PFConcertDetailActivity.instance != null )PFConcertDetailActivity.instance.finish();
        sendBroadcast(new Intent("NOTIFICATION_CONCERT_ORDER_ADD"));
       finish();
    }

    /**
     * Converts sp to pixels with the display's scaledDensity and rounds by adding 0.5 before
     * truncating. For example, 15 sp at scale 1.5 gives 22.5 + 0.5 = 23 px.
     */
    public static int sp2px( Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Shows one row per pay option: an icon, a title and a radio button. getItem and getItemId
     * return fixed values because rows are addressed only by position.
     */
    class PayTypeAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;           //视图容器

        public PayTypeAdapter() {
            mInflater = LayoutInflater.from(PFParticpationActivity.this.getApplicationContext());
        }

        @Override
        public int getCount() {
            return mOptions.payOptions.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            PayTypeHolder holder = null;
            // A new holder is created when no tagged view can be reused. Only then is the row's
            // radio button stored in radioButtonHashMap under this position.
            if(convertView == null || convertView.getTag() == null) {
                holder = new PayTypeHolder();
                convertView = mInflater.inflate ( R.layout.concert_pay_item_layout,null );
                holder.pic = (InstrumentedDraweeView) convertView.findViewById(R.id.pay_type_pic);
                holder.title = (TextView)convertView.findViewById(R.id.pay_title);
                holder.radioButton = (RadioButton)convertView.findViewById (R.id.radio_button);
                radioButtonHashMap.put( position, holder.radioButton );
                convertView.setTag(holder);
            }else {
                holder = (PayTypeHolder)convertView.getTag();
            }

            PFConcertDetailActivity.PayOptionBean payOptionBean = mOptions.payOptions.get(position);

            String url;
            // The icon string is parsed as an integer attachment id. The image is requested as a
            // square that matches the view's current width.
            int photoW = holder.pic.getWidth();
            url = PFInterface.imageAttachmentUrl(Integer.valueOf(payOptionBean.icon), new PFInterface.Size(photoW, photoW));
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build();
            // Reuses the view's previous controller and keeps its own listener, so Fresco can swap
            // the image in place.
            DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(holder.pic.getController())
                    .setControllerListener(holder.pic.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            holder.pic.setController(draweeController);

            holder.title.setText(payOptionBean.title);
            // The check state always comes from paySelected. The radio button is made unclickable
            // so taps go to the list's onItemClick instead.
            holder.radioButton.setChecked(paySelected[position]);
            holder.radioButton.setClickable(false);
            return convertView;
        }
    }
    class PayTypeHolder {
        InstrumentedDraweeView pic ;
        TextView title;
        RadioButton radioButton;
    }


    /**
     * Holds one recipient row's widgets: a cover that slides aside, a button that reveals delete,
     * a confirm-delete button, labels, and two counters.
     */
    public static class RecieverHolder {
        View deleteCover;
        View deleteBtn;
        View sureBtn;
        TextView name;
        TextView phone;
        PFNumView ticket;
        PFNumView childTicket;
    }

    /**
     * One gift recipient as returned by PFPickRecieverActivity. Its counts are changed in place by
     * the row counters and read by freshTotal and onCommitButton.
     */
    public static class Reciever implements Parcelable {
        private String name;
        private String phone;
        private int ticketNum;
        private int childNum;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public int getTicketNum() {
            return ticketNum;
        }

        public void setTicketNum(int ticketNum) {
            this.ticketNum = ticketNum;
        }

        public int getChildNum() {
            return childNum;
        }

        public void setChildNum(int childNum) {
            this.childNum = childNum;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order is name, phone, ticketNum, childNum, and the Parcel constructor must
            // read in exactly this order.
            dest.writeString(this.name);
            dest.writeString(this.phone);
            dest.writeInt(this.ticketNum);
            dest.writeInt(this.childNum);
        }

        public Reciever() {
        }

        /**
         * Reads the fields in the same order writeToParcel wrote them.
         */
        protected Reciever(Parcel in) {
            this.name = in.readString();
            this.phone = in.readString();
            this.ticketNum = in.readInt();
            this.childNum = in.readInt();
        }

        public static final Creator<Reciever> CREATOR = new Creator<Reciever>() {
            @Override
            public Reciever createFromParcel(Parcel source) {
                return new Reciever(source);
            }

            @Override
            public Reciever[] newArray(int size) {
                return new Reciever[size];
            }
        };
    }

    /**
     * Position 0 is always the "add" row; positions 1 and up show recievers[i - 1]. With no
     * recipients the count is 1, so only the add row appears.
     */
    private class RecieverAdapter extends BaseAdapter {

        final int TYPE_ADD = 0 ;
        final int TYPE_ITEM = 1 ;
        @Override
        public int getCount() {
            return  PFParticpationActivity.this.recievers.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount(){
            return 2;
        }

        @Override
        public int getItemViewType(int position){
            return position == 0 ? TYPE_ADD : TYPE_ITEM ;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            int type = getItemViewType(i);
            RecieverHolder holder = null ;
            // Inflates a view when none is given, or when an item row's view has no holder tag.
            // The add row keeps no holder, so any recycled add-type view is reused as it is.
            if(view == null || (type != 0 && view.getTag()== null)) {
                switch (type){
                    case TYPE_ADD:{
                        view = LayoutInflater.from(PFParticpationActivity.this).inflate(R.layout.list_item_add_person,null);
                        ((TextView)view.findViewById(R.id.title)).setText("赠送给朋友");
                    }
                    break;
                    case TYPE_ITEM:{
                        view = LayoutInflater.from(PFParticpationActivity.this).inflate(R.layout.list_item_reciever, null);
                        // Hides the child counter on recipient rows when the concert does not
                        // allow children.
                        if(!mData.isChildAble()){
                            view.findViewById(R.id.num_layout_child).setVisibility(View.GONE);
                        }
                        holder = new RecieverHolder();
                        holder.deleteCover = view.findViewById(R.id.delete_cover);
                        holder.deleteBtn = view.findViewById(R.id.delete_start);
                        holder.sureBtn = view.findViewById(R.id.delete);
                        holder.name = (TextView) view.findViewById(R.id.reciever_name);
                        holder.phone = (TextView) view.findViewById(R.id.reciever_phone);
                        holder.ticket = (PFNumView) view.findViewById(R.id.goods_child);
                        holder.childTicket = (PFNumView) view.findViewById(R.id.goods_child_num);
                        view.setTag(holder);
                    }
                    break;
                }
            } else {
                 holder = (RecieverHolder)view.getTag();
            }

            if(type == TYPE_ITEM ) {
                final Reciever data = PFParticpationActivity.this.recievers.get(i - 1);
                final RecieverHolder holder1 = holder;
                // Moves the cover back to 0 so a recycled row never starts in the "delete
                // revealed" state.
                ViewHelper.setTranslationX(holder.deleteCover, 0);

                if (!TextUtils.isEmpty(data.name)) {
                    holder.name.setText(data.name);
                }

                if (!TextUtils.isEmpty(data.phone)) {
                    holder.phone.setText(data.phone);
                }

                // The listeners are replaced on every bind and capture this row's Reciever.
                // Counter changes are written back into that object and then the total is
                // recomputed.
                holder.ticket.setListener(new PFNumView.NumChangeListener() {
                    @Override
                    public void onChanged(int num) {
                        data.setTicketNum(num);
                        freshTotal();
                    }
                });
                holder.childTicket.setListener(new PFNumView.NumChangeListener() {
                    @Override
                    public void onChanged(int num) {
                        data.setChildNum(num);
                        freshTotal();
                    }
                });

                holder.ticket.setMin(0);
                holder.ticket.setNum(data.ticketNum);
                holder.childTicket.setMin(0);
                holder.childTicket.setNum(data.childNum);

                // Acts only while the cover is closed. It shifts the cover 80 dp left, then plays
                // a 200 ms overshoot animation from +80 dp back to 0 relative to that position, so
                // the cover appears to slide from closed to open.
                holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ViewHelper.getTranslationX(holder1.deleteCover) == 0) {
                            ViewHelper.setTranslationX(holder1.deleteCover, DensityUtil.dip2px(PFParticpationActivity.this, -80));
                            Animation animation = new TranslateAnimation(DensityUtil.dip2px(PFParticpationActivity.this, 80), 0, 0, 0);
                            animation.setInterpolator(new OvershootInterpolator());
                            animation.setDuration(200);
                            holder1.deleteCover.startAnimation(animation);
                        }
                    }
                });

                // Acts only while the cover is open. It moves the cover back to 0 and animates
                // from a −80 dp offset, so the cover appears to slide from open to closed.
                holder.deleteCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ViewHelper.getTranslationX(holder1.deleteCover) != 0) {
                            ViewHelper.setTranslationX(holder1.deleteCover, 0);
                            Animation animation = new TranslateAnimation(DensityUtil.dip2px(PFParticpationActivity.this, -80), 0, 0, 0);
                            animation.setInterpolator(new OvershootInterpolator());
                            animation.setDuration(200);
                            holder1.deleteCover.startAnimation(animation);
                        }
                    }
                });
                // Removes the recipient at the position captured when this row was bound, then
                // redraws the list and recomputes the total.
                holder.sureBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PFParticpationActivity.this.recievers.remove(i - 1);
                        RecieverAdapter.this.notifyDataSetChanged();
                        freshTotal();
                    }
                });
            }
            return view;
        }

    }

    /**
     * The trade record Gson builds from the "concertTrade" object in the order response. Every
     * field is a string except the nested concert bean.
     */
    public static class Bean implements Parcelable {
         public  String id;
         public  String trade_id;
        public  String concert_id;
         public  String user_id;
         public  String quantity;
         public String price;
         public  String total_fee;
        public   String expire;
         public  String code;
        public   String status;
         public String create_time ;
         public  PFConcertDetailActivity.Bean concert;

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
            dest.writeString(this.price);
            dest.writeString(this.total_fee);
            dest.writeString(this.expire);
            dest.writeString(this.code);
            dest.writeString(this.status);
            dest.writeString(this.create_time);
            dest.writeParcelable(this.concert, 0);
        }

        public Bean() {
        }

        protected Bean(Parcel in) {
            this.id = in.readString();
            this.trade_id = in.readString();
            this.concert_id = in.readString();
            this.user_id = in.readString();
            this.quantity = in.readString();
            this.price = in.readString();
            this.total_fee = in.readString();
            this.expire = in.readString();
            this.code = in.readString();
            this.status = in.readString();
            this.create_time = in.readString();
            // Needs PFConcertDetailActivity.Bean's class loader to rebuild the nested parcelable.
            this.concert = in.readParcelable(PFConcertDetailActivity.Bean.class.getClassLoader());
        }

        public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {
            @Override
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            @Override
            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };
    }
}
