/*
 * Lets the user pick one coin amount and reward a work with it. createIntent flattens the
 * RewardCoin list into parallel value and remark arrays, which onCreate reads back. CoinAdapter
 * draws one radio row per value, and onItemClick moves selectedIndex, which reward() uses to
 * choose the coin sent. The reply comes back through onRequestSuccess or onRequestFailed, which
 * both do their work on the UI thread. Success finishes with RESULT_OK, and the balance shown is
 * read again on every onResume.
 */
package com.jalritec.ychmusic.activity;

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

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rewards a work with coins: one of the amounts the work's detail offers (value and remark of
 * each RewardCoin) is picked and posted to /music/reward. Too few coins (errorCode 5) offers the
 * coin top-up.
 */
public class PFRewardActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener, RoboSpiceInterface {

    /**
     * Keys shared by createIntent and onCreate. Index i of the values array and index i of the
     * remarks array describe one amount. The adapter copes with a shorter or missing remarks
     * array.
     */
    private static final String INTENT_PARAM_VALUES = "INTENT_PARAM_VALUES";
    private static final String INTENT_PARAM_REMARKS = "INTENT_PARAM_REMARKS";
    private static final String INTENT_PARAM_MUSIC_ID = "INTENT_PARAM_MUSIC_ID";

    private int musicId = 0;
    private int[] values = new int[0];
    private String[] remarks = new String[0];
    /**
     * Index into values of the chosen amount. It starts at 0, so the first row is checked before
     * any tap; for example, values {10, 50, 100} send coin 10 unless another row is tapped.
     */
    private int selectedIndex = 0;

    private PFHeader mHeaderLayout;
    private TextView coinLeft;
    private ListView coinList;
    private CoinAdapter mAdapter;
    private Button rewardButton;

    /**
     * RewardCoin is a plain class, so its values and remarks travel as two arrays.
     */
    public static Intent createIntent(Context context, ArrayList<PFWorkDetailActivity.RewardCoin> coins, int musicId) {
        // Copies the value and remark of each coin to the same index. For example, coins (10, a)
        // and (50, b) give values {10, 50} and remarks {a, b}, and an empty list gives two empty
        // arrays.
        int[] values = new int[coins.size()];
        String[] remarks = new String[coins.size()];
        for (int i = 0; i < coins.size(); i++) {
            values[i] = coins.get(i).value;
            remarks[i] = coins.get(i).remark;
        }
        Intent intent = new Intent(context, PFRewardActivity.class);
        intent.putExtra(INTENT_PARAM_VALUES, values);
        intent.putExtra(INTENT_PARAM_REMARKS, remarks);
        intent.putExtra(INTENT_PARAM_MUSIC_ID, musicId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        musicId = intent.getIntExtra(INTENT_PARAM_MUSIC_ID, 0);
        // Both arrays are read only when the values extra was put. Otherwise the empty defaults
        // stay, and the adapter shows no rows.
        if (intent.hasExtra(INTENT_PARAM_VALUES)) {
            values = intent.getIntArrayExtra(INTENT_PARAM_VALUES);
            remarks = intent.getStringArrayExtra(INTENT_PARAM_REMARKS);
        }
        // The layout must be set before initViews, whose findViewById calls need it. initEvents
        // then uses the views found there.
        setContentView(R.layout.activity_pf_reward);
        initViews();
        initEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the coin top-up the balance may have changed.
        coinLeft.setText("我的约豆: " + AccountInfoManager.sharedManager().userPropertyCoin());
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.reward_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("打赏", "");
        mHeaderLayout.setListener(this);

        coinLeft = (TextView) findViewById(R.id.reward_coin_left);
        coinList = (ListView) findViewById(R.id.reward_coin_list);
        rewardButton = (Button) findViewById(R.id.reward_button);
    }

    @Override
    protected void initEvents() {
        mAdapter = new CoinAdapter();
        coinList.setAdapter(mAdapter);
        coinList.setOnItemClickListener(this);
        // With no amounts there is no coin to send, so the button is disabled.
        rewardButton.setEnabled(values.length > 0);
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reward();
            }
        });
    }

    private void reward() {
        // A logged-out user is sent to phone login and nothing is posted. The user has to tap the
        // button again after logging in.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        // Guards the array access when values is empty or selectedIndex points past its end.
        if (selectedIndex >= values.length) {
            return;
        }
        // Builds the request body from the logged-in user, the work and the amount at
        // selectedIndex. For example, selectedIndex 1 of {10, 50, 100} sends coin 50.
        JSONObject json = new JSONObject();
        try {
            json.put("userId", AccountInfoManager.sharedManager().loginUserId());
            json.put("musicId", musicId);
            json.put("coin", values[selectedIndex]);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        showLoadingDialog("提交中,请稍后...");
        // No activity is passed, so an errorCode 5 reaches onRequestSuccess without the request
        // manager's own error dialog and the top-up prompt below is the only one shown.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(null, PFInterface.musicRewardUrl(), json.toString(), "otherRequestTag", this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, final String msg, String url) {
        // The reply is handled on the UI thread because it dismisses the loading dialog, shows
        // toasts or dialogs, and may finish the screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                try {
                    JSONObject json = new JSONObject(msg);
                    int errorCode = json.optInt("errorCode");
                    // The user's properties are reloaded before the screen finishes, and RESULT_OK
                    // tells the caller that the reward went through.
                    if (errorCode == 0) {
                        AccountInfoManager.sharedManager().reloadUserProperty();
                        showCustomToast("打赏成功");
                        setResult(RESULT_OK);
                        finish();
                    } else if (errorCode == 5) {
                        // The screen stays open behind the top-up screen. Coming back runs
                        // onResume, which shows the new balance, and the user can tap reward
                        // again.
                        showAlertDialog("错误", json.optString("errorDetail"), "充值", new OnEnsureListener() {
                            @Override
                            public void ensure(boolean isOK) {
                                if (isOK) {
                                    startActivity(new Intent(PFRewardActivity.this, PFInsertCoinActivity.class));
                                }
                            }
                        });
                    } else {
                        showCustomToast("打赏失败" + "\n错误详情:" + json.optString("errorDetail"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                showCustomToast("打赏失败，请检查网络");
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Redrawing every row is what unchecks the previous radio, since getView checks only the
        // row equal to selectedIndex.
        selectedIndex = position;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    private class CoinAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return values.length;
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
            CoinHolder holder;
            // A new row is inflated when there is no recycled view or it carries no holder tag.
            // Otherwise the views stored in its holder are reused.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(PFRewardActivity.this).inflate(R.layout.list_item_pf_reward_coin, null);
                holder = new CoinHolder();
                holder.value = (TextView) convertView.findViewById(R.id.reward_coin_value);
                holder.remark = (TextView) convertView.findViewById(R.id.reward_coin_remark);
                holder.radio = (RadioButton) convertView.findViewById(R.id.reward_coin_radio);
                convertView.setTag(holder);
            } else {
                holder = (CoinHolder) convertView.getTag();
            }
            holder.value.setText(values[position] + "约豆");
            // A missing remarks array, an array shorter than values, or a null entry all show an
            // empty remark.
            holder.remark.setText(remarks != null && position < remarks.length && remarks[position] != null ? remarks[position] : "");
            holder.radio.setChecked(position == selectedIndex);
            return convertView;
        }
    }

    private static class CoinHolder {
        TextView value;
        TextView remark;
        RadioButton radio;
    }
}
