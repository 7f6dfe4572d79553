/*
 * Runs the checkout screen for buying a class ("weike") order. It reads the class data and the pay
 * options from the intent, then shows the unit price, a quantity picker with a live total, the
 * phone-binding state and one radio row per pay option. On commit it posts an order. A successful
 * response fills mConcertTrade, and startPay then sends that trade id to an Alipay or WeChat payer
 * or to a cash-pay request, chosen by the selected option's pay_channel. Either way, success goes
 * through transToOrderDetail. The selection is held in three fields that must stay in step:
 * paySelected, selectedPayIndex and radioButtonHashMap.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFBindPhoneActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity2.PFMoneyActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * The activity is its own listener for row clicks, header buttons, payer results and the cash-pay
 * network response; order creation uses a separate anonymous callback instead.
 */
public class PFParticpationActivity extends BaseActivity implements AdapterView.OnItemClickListener, PFHeader.PFHeaderListener, RoboSpiceInterface, PFPayer.PayerListener{

  /**
   * Comes from the "data" extra; title, price, limit_min, limit_max and id are read from it.
   */
  private PFClassDetailActivity.Bean mData = null;
  /**
   * Comes from the "options" extra; payOptions sets the adapter row count and the size of
   * paySelected, and payTips feeds the tips view.
   */
  private PFConcertDetailActivity.OptionsBean mOptions = null;
  private TextView concertTitle = null;
  private TextView concertPrice = null;
  private PFNumView mNumView = null;
  private TextView concertPriceChild = null;
  private PFNumView mNumViewChild = null;

  private TextView totalFee = null;
  private LinearLayout telephontLayout = null;
  private TextView telephone = null;
  private ListView payList = null;
  private PayTypeAdapter payTypeAdapter = null;
  private HtmlView payTips = null;
  private Button commitButton = null;
  /**
   * Filled only by onActivityResult, newest first; each entry adds price times its ticketNum in
   * freshTotal.
   */
  private ArrayList<Reciever> recievers = new ArrayList<>();
  /**
   * Index into mOptions.payOptions that startPay uses; onItemClick updates it together with
   * paySelected.
   */
  private int selectedPayIndex = 0;
  /**
   * Set from the "weikeTrade" object of the order response; its id is used for payment and for the
   * success screen.
   */
  private Bean mConcertTrade = null;
  private ScrollView scrollView;
  private PFHeader mHeaderLayout;

  /**
   * Maps a row position to its RadioButton; an entry is added only when getView inflates a new
   * row, not when it reuses one.
   */
  private HashMap<Integer, RadioButton> radioButtonHashMap = new HashMap<>();

  /**
   * Packs both Parcelables under the "data" and "options" keys, which onCreate reads back.
   */
  public static Intent createIntent(Context context, PFClassDetailActivity.Bean data, PFConcertDetailActivity.OptionsBean options) {
    Intent intent = new Intent(context, PFParticpationActivity.class);
    intent.putExtra("data", data);
    intent.putExtra("options", options);
    return intent;
  }

  /**
   * One flag per pay option, with exactly one set; getView reads it so reused rows still show the
   * right radio state.
   */
  private boolean[] paySelected;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_particpation);
    Intent intent = getIntent();
    mData = intent.getParcelableExtra("data");
    mOptions = intent.getParcelableExtra("options");
    // Must exist before initViews, because measuring the list there calls getView, which reads
    // this array; the first option starts selected, matching selectedPayIndex 0.
    paySelected = new boolean[mOptions.payOptions.size()];
    for (int i = 0; i < paySelected.length; ++i) {
      paySelected[i] = i == 0;
    }
    initViews();
    initEvents();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if(AccountInfoManager.sharedManager().loginUserPhoneNum() != null && !AccountInfoManager.sharedManager().loginUserPhoneNum().isEmpty()) {
      telephontLayout.setVisibility(View.VISIBLE);
      telephone.setText(AccountInfoManager.sharedManager().loginUserPhoneNum());
      findViewById(R.id.arrow).setVisibility(View.GONE);
      telephontLayout.setClickable(false);
    }else {
      telephontLayout.setVisibility(View.VISIBLE);
      telephone.setText("还没有绑定手机，去绑定");
      findViewById(R.id.arrow).setVisibility(View.VISIBLE);
      telephontLayout.setClickable(true);
      telephontLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(new Intent(PFParticpationActivity.this, PFBindPhoneActivity.class));
        }
      });
    }
  }

  @Override
  protected void initViews() {
    mHeaderLayout = (PFHeader) findViewById(R.id.registerActivity_header);
    mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
    mHeaderLayout.setDefaultTitle("提交订单", "");
    mHeaderLayout.setListener(this);
    scrollView = (ScrollView) findViewById(R.id.scroll_view);
    concertTitle = (TextView) findViewById(R.id.concert_title);
    concertPrice = (TextView) findViewById(R.id.single_fee);
    mNumView = (PFNumView) findViewById(R.id.goods_num);
    concertPriceChild = (TextView) findViewById(R.id.single_fee_child);
    mNumViewChild = (PFNumView) findViewById(R.id.goods_child_num);
    totalFee = (TextView) findViewById(R.id.total_fee);
    telephontLayout = (LinearLayout) findViewById(R.id.telephone_layout);
    telephone = (TextView) findViewById(R.id.telephone);
    payList = (ListView) findViewById(R.id.pay_type_list);
    payTypeAdapter = new PayTypeAdapter();
    payTips = (HtmlView) findViewById(R.id.content);
    commitButton = (Button) findViewById(R.id.button_login_activity_main);

    concertTitle.setText(mData.title);
    concertPrice.setText(mData.price + "元");

    // The quantity starts at 1, so the first total is price × 1; for example, a price of "45"
    // shows getPrice(45.0). A price that is not numeric makes Float.valueOf throw.
    mNumView.setMin(mData.limit_min);
    mNumView.setNum(1);
    mNumView.setMax(mData.limit_max);
    String total = PFNumberFormat.getPrice(Float.valueOf(mData.price) * mNumView.getNum());
    totalFee.setText(total);

    // The phone row is visible in both branches; only the unbound branch shows the arrow and opens
    // phone binding on click.
    if(AccountInfoManager.sharedManager().loginUserPhoneNum() != null && !AccountInfoManager.sharedManager().loginUserPhoneNum().isEmpty()) {
      telephontLayout.setVisibility(View.VISIBLE);
      telephone.setText(AccountInfoManager.sharedManager().loginUserPhoneNum());
      findViewById(R.id.arrow).setVisibility(View.GONE);
    }else {
      telephontLayout.setVisibility(View.VISIBLE);
      telephone.setText("还没有绑定手机，去绑定");
      findViewById(R.id.arrow).setVisibility(View.VISIBLE);
      telephontLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(new Intent(PFParticpationActivity.this, PFBindPhoneActivity.class));
        }
      });
    }
    if (mOptions != null && mOptions.payTips != null) {
      // The tips arrive HTML-escaped, so they are unescaped first and then wrapped in a grey
      // 14-size div.
      String s = StringEscapeUtils.unescapeHtml4(mOptions.payTips).toString();
      payTips.loadHtml("<div style='font-size:14;color:#afafaf'>" + s + "</div>");
    }

    payList.setAdapter(payTypeAdapter);
    payList.setOnItemClickListener(this);
    payTypeAdapter.notifyDataSetChanged();


    // This calls getView for every position with no view to reuse, which also fills
    // radioButtonHashMap before position 0 is checked below.
    setListViewHeightBasedOnChildren(payList);
    // One listener serves both pickers, but freshTotal reads only mNumView and the recievers, not
    // the child count.
    PFNumView.NumChangeListener numListener = new PFNumView.NumChangeListener() {
      @Override
      public void onChanged(int newNum) {
        freshTotal();
      }
    };

    mNumView.setListener(numListener);
    mNumViewChild.setListener(numListener);
    commitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCommitButton();
      }
    });

    // The map has an entry for row 0 only if the measuring pass above created one, so this null
    // check covers an empty option list.
    if(radioButtonHashMap.get(0)!=null){
      radioButtonHashMap.get(0).setChecked(true);
      selectedPayIndex = 0;
    }
  }


  /**
   * Adds the buyer's own count and every reciever's ticketNum, each times price; for example,
   * price 50, own count 2 and one reciever with 3 tickets gives 100 + 150 = 250.
   */
  private void freshTotal() {
    float selfTotal = Float.valueOf(mData.price) * mNumView.getNum();
    float recieverTotal = 0;
    for(Reciever r : recievers) {
      recieverTotal += Float.valueOf(mData.price) * r.getTicketNum();
    }
    String total = PFNumberFormat.getPrice(selfTotal + recieverTotal);
    totalFee.setText(total);
  }

  /**
   * Any OK result with data adds a reciever at the front, whatever the requestCode; the total is
   * refreshed only on the next quantity change.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if(resultCode == Activity.RESULT_OK && data != null) {
      Reciever reciever = data.getParcelableExtra("RECIEVER");
      recievers.add(0, reciever);
    }
  }

  /**
   * Sets the list height to the sum of all row heights plus one divider between each pair of rows,
   * so all rows show without scrolling; for example, 3 rows of 120px with a 2px divider give 360 +
   * 4 = 364.
   */
  public void setListViewHeightBasedOnChildren(ListView listView) {
    // 获取ListView对应的Adapter
    ListAdapter listAdapter = listView.getAdapter();
    if (listAdapter == null) {
      return;
    }

    int totalHeight = 0;
    int len = listAdapter.getCount();
    for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
      View listItem = listAdapter.getView(i, null, listView);
      listItem.measure(0, 0); // 计算子项View 的宽高
      totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
    }

    ViewGroup.LayoutParams params = listView.getLayoutParams();
    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
    // listView.getDividerHeight()获取子项间分隔符占用的高度
    // params.height最后得到整个ListView完整显示需要的高度
    listView.setLayoutParams(params);
  }


  @Override
  protected void initEvents() {

  }

  /**
   * Clears every registered radio, then checks only the clicked one; this relies on the map having
   * keys 0 to size−1 and an entry for position.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    for(int i=0;i<radioButtonHashMap.size();i++){
      radioButtonHashMap.get(i).setChecked(false);
    }
    for (int i = 0; i < paySelected.length; ++i) {
      paySelected[i] = i == position;
    }
    radioButtonHashMap.get(position).setChecked(true);
    selectedPayIndex = position;
  }

  @Override
  public void onLeftClicked() {
    finish();
  }

  @Override
  public void onRightClicked() {

  }

  /**
   * The body carries only the buyer's own quantity, not the recievers or the child count. In the
   * response, errorCode 0 starts payment, errorCode 5 only closes the dialog, and any other code
   * shows the failure toast.
   */
  private void onCommitButton() {
    String url = PFInterface.weikeTradeOrderUrl();
    JSONObject object = new JSONObject();
    try {
      object.put("userId", AccountInfoManager.sharedManager().loginUserId());
      object.put("weikeId", mData.id);
      object.put("price", mData.price);
      object.put("quantity", mNumView.getNum());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    showLoadingDialog("提交订单...");
    // A separate callback keeps order creation apart from the activity's own onRequestSuccess,
    // which handles the cash-pay response.
    putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFParticpationActivity.this, url, object.toString(), "otherRequestTag", new RoboSpiceInterface() {
      @Override
      public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        dismissLoadingDialog();
        try {
          JSONObject object = new JSONObject(msg);
          int errorCode = object.optInt("errorCode");
          if (errorCode == 0) {
            Gson gson = new Gson();
            // If weikeTrade is missing, mConcertTrade keeps whatever value it had before, and
            // startPay runs only when that value is not null.
            if (!object.isNull("weikeTrade")) {
              mConcertTrade = gson.fromJson(object.optJSONObject("weikeTrade").toString(),
                  Bean.class);
            }
            if (mConcertTrade != null) {
              startPay();
            }
          } else if (errorCode != 5) {
            onRequestFailed(request, url);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          onRequestFailed(request, url);
        }
      }

      @Override
      public void onRequestFailed(RoboSpiceInstance request, String url) {
        showCustomToast("订单生成失败，请检查网络");
        dismissLoadingDialog();
      }
    }));
  }

  /**
   * Chooses the pay path by the pay_channel string; an index out of range shows a toast, and an
   * unknown channel does nothing.
   */
  private void startPay() {
    if (selectedPayIndex >= mOptions.payOptions.size()) {
      showCustomToast("支付失败");
      return;
    }
    PFConcertDetailActivity.PayOptionBean payOptions = mOptions.payOptions.get(selectedPayIndex);
    // Only the trade id is copied into the payer bean.
    PFInsertCoinActivity.Bean mBean = new PFInsertCoinActivity.Bean();
    mBean.id = mConcertTrade.id;
    if (payOptions.pay_channel.equals("alipay")) {
      String url = PFInterface.alipayWeikeTradePayUrl();
      PFPayer mPlayer = new PFPayer.PFPayerTradeAlipay(PFParticpationActivity.this, mBean, url);
      mPlayer.setListener(PFParticpationActivity.this);
      mPlayer.startPay();
    } else if (payOptions.pay_channel.equals("wxpay")) {
      String url = PFInterface.weixinPayWeikeTradeUrl();
      PFPayer mPlayer = new PFPayer.PFPayerTradeWeichat(PFParticpationActivity.this, mBean, url);
      mPlayer.setListener(PFParticpationActivity.this);
      mPlayer.startPay();
    } else if (payOptions.pay_channel.equals("CASH_RMB")) {
      payWithCash();
    }
  }

  /**
   * Posts the trade id with the activity as callback, so the reply arrives in the activity's own
   * onRequestSuccess and onRequestFailed.
   */
  public void payWithCash() {
    showLoadingDialog("提交中,请稍后...");
    try {
      String url = PFInterface.weikeTradeCashPayUrl();
      JSONObject data = new JSONObject();
      data.put("id", mConcertTrade.id);
      putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(null, url, data.toString(),
          "", this));
    } catch (Exception e) {

    }
  }

  @Override
  public void onPayFailed(PFPayer player, Error error) {
    // Uses the payer's error message when there is one, otherwise a generic failure text.
    showCustomToast(error != null ? error.getMessage() : "支付失败");
  }

  @Override
  public void onPaySeccuss(PFPayer player) {
    transToOrderDetail();
  }

  @Override
  public void onRequestSuccess(RoboSpiceInstance request, final String msg,
      String url) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissLoadingDialog();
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
      } else if (errorCode == 5) {
        showAlertDialog("错误",
            object.optString("errorDetail"),
            "充值", new OnEnsureListener() {
              @Override
              public void ensure(boolean isSure) {
                startActivity(new Intent(PFParticpationActivity.this, PFMoneyActivity.class));
              }
            });
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }


  @Override
  public void onRequestFailed(RoboSpiceInstance request, String url) {
    showCustomToast("支付失败");
    dismissLoadingDialog();
  }

  /**
   * Reads the trade id as an integer, so an id that is not numeric throws. It closes the concert
   * detail screen if its static instance is set, broadcasts "NOTIFICATION_WEIKE_ORDER_ADD", then
   * finishes.
   */
  private void transToOrderDetail() {
    startActivity(PFParticpationSuccessActivity.createIntent(this, mData, mOptions,
        Integer.valueOf(mConcertTrade.id)));
    if(PFConcertDetailActivity.instance != null) {
      PFConcertDetailActivity.instance.finish();
    }
    sendBroadcast(new Intent("NOTIFICATION_WEIKE_ORDER_ADD"));
    finish();
  }

  /**
   * Holds a pay row's child views; it is stored as the row's tag so reused rows skip findViewById.
   */
  class PayTypeHolder {

    InstrumentedDraweeView pic;
    TextView title;
    RadioButton radioButton;
  }

  /**
   * Multiplies by the font scale and rounds half up; for example, 13sp at a scale of 1.5 gives
   * 19.5 + 0.5 = 20.
   */
  public static int sp2px(Context context, float spValue) {
    final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
    return (int) (spValue * fontScale + 0.5f);
  }

  /**
   * getItem returns null and getItemId returns 0, so clicks are handled by position alone, and
   * getCount follows mOptions.payOptions.
   */
  class PayTypeAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;

    public PayTypeAdapter() {
      super();
      mInflater = LayoutInflater.from(getApplicationContext());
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
    public View getView(final int position, View view, ViewGroup viewGroup) {
      PayTypeHolder holder = null;
      // A new row is inflated when there is no view or no tag, and only then is its radio
      // registered for this position.
      if (view == null || view.getTag() == null) {
        holder = new PayTypeHolder();
        view = mInflater.inflate(R.layout.concert_pay_item_layout, null);
        holder.pic = (InstrumentedDraweeView) view.findViewById(R.id.pay_type_pic);
        holder.title = (TextView) view.findViewById(R.id.pay_title);
        holder.radioButton = (RadioButton) view.findViewById(R.id.radio_button);
        radioButtonHashMap.put(position, holder.radioButton);

        view.setTag(holder);
      } else {
        holder = (PayTypeHolder) view.getTag();
      }

      PFConcertDetailActivity.PayOptionBean payOptions = mOptions.payOptions.get(position);

      // A freshly inflated row that has not been laid out, as during the measuring pass, reports a
      // width of 0, so the image size requested is 0×0.
      int photoW = holder.pic.getWidth();
      // The icon string is parsed as an integer attachment id.
      String uri = PFInterface.imageAttachmentUrl(Integer.valueOf(payOptions.icon), new PFInterface.Size(photoW, photoW));
      ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri)).build();
      // Passing the old controller lets a reused row swap its image in place.
      DraweeController draweeController = Fresco.newDraweeControllerBuilder()
          .setImageRequest(imageRequest)
          .setOldController(holder.pic.getController())
          .setControllerListener(holder.pic.getListener()).setAutoPlayAnimations(true).build();
      holder.pic.setController(draweeController);
      holder.title.setText(payOptions.title);
      // The radio takes its state from paySelected and is not clickable, so a tap goes to the row
      // and reaches onItemClick.
      holder.radioButton.setChecked(paySelected[position]);
      holder.radioButton.setClickable(false);

      return view;
    }
  }

  /**
   * The server's trade record, filled by Gson from the "weikeTrade" object; the write and read
   * order of its fields must match.
   */
  public static class Bean implements Parcelable {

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
    public String id = null;
    public String trade_id;
    public String concert_id;
    public String user_id;
    public String quantity;
    public String price;
    public String total_fee;
    public String expire;
    public String code;
    public String status;
    public String create_time;
    public PFConcertDetailActivity.Bean concert;

    public Bean() {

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
      dest.writeString(this.quantity);
      dest.writeString(this.price);
      dest.writeString(this.total_fee);
      dest.writeString(this.expire);
      dest.writeString(this.code);
      dest.writeString(this.status);
      dest.writeString(this.create_time);
      // The nested concert is written last and read back with its own class loader.
      dest.writeParcelable(this.concert, 0);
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
      this.concert = in.readParcelable(PFConcertDetailActivity.Bean.class.getClassLoader());
    }
  }

  /**
   * An extra ticket recipient returned under "RECIEVER"; only ticketNum affects the total here.
   */
  public static class Reciever implements Parcelable {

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
    private String name;
    private String phone;
    private int ticketNum;
    private int childNum;

    public Reciever() {

    }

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

    /**
     * The order must match the Parcel constructor: two strings, then two ints.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.name);
      dest.writeString(this.phone);
      dest.writeInt(this.ticketNum);
      dest.writeInt(this.childNum);
    }

    protected Reciever(Parcel in) {
      this.name = in.readString();
      this.phone = in.readString();
      this.ticketNum = in.readInt();
      this.childNum = in.readInt();
    }
  }

}
