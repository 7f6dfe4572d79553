/*
 * Hosts two switchable content fragments, hot and newest, under a custom header whose segmented
 * radio group picks which one is shown. On creation, fragments already restored by the fragment
 * manager are found by tag and reused, and only the hot one is attached at first. Tab changes hide
 * one fragment and show the other, lazily adding it on its first selection, and record the choice
 * in currentIndex. Activity results are forwarded to the static instance of whichever fragment
 * that index names.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

public class PFDiscoveryFragment extends BaseActivity implements
        RadioGroup.OnCheckedChangeListener, PFHeader.PFHeaderListener {

    private static final String TAG = "PFDiscoveryFragment";

    private PFDiscoveryNewestFragment newestFragment;
    private PFDiscoveryHotestFragment hotestFragment;
    /**
     * Index 0 holds the hot fragment and index 1 the newest, matching the tab mapping in
     * onCheckedChanged and the values of currentIndex.
     */
    private Fragment[] fragments;
    private PFHeader mHeaderLayout;

    /**
     * Holds 0 or 1; it is written on each tab change and read in onActivityResult to choose where
     * results go.
     */
    private int currentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_pfdiscover);

        initViews();
        initEvents();

        // After the activity is recreated, the manager may already hold fragments under these
        // tags, so reusing them avoids attaching a second copy to the container.
        hotestFragment = (PFDiscoveryHotestFragment) getSupportFragmentManager().findFragmentByTag("hotest");
        if (hotestFragment == null) {
            hotestFragment = new PFDiscoveryHotestFragment();
        }
        newestFragment = (PFDiscoveryNewestFragment) getSupportFragmentManager().findFragmentByTag("newest");
        if (newestFragment == null) {
            newestFragment = new PFDiscoveryNewestFragment();
        }

        fragments = new Fragment[]{hotestFragment, newestFragment};

        // On a fresh start the hot tab is added and shown; when it was restored, it is already
        // attached and is left as is.
        if (!hotestFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, hotestFragment, "hotest").show(hotestFragment).commit();
        }
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("作品", "");
        mHeaderLayout.findViewById(R.id.segment_text).setVisibility(View.VISIBLE);
        mHeaderLayout.findViewById(R.id.header_stv_title).setVisibility(View.GONE);

        mHeaderLayout.findViewById(R.id.head_button_tools).setVisibility(View.GONE);
        // The listener is set even though the button was just hidden, so it only fires if the
        // button is made visible elsewhere.
        mHeaderLayout.findViewById(R.id.head_button_tools).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHintClick();

                // Two icons are passed with one title and a count of 1 to showDialog.
                int icons[] = {R.drawable.selector_zuopin_luyin,R.drawable.selector_zuopin_piano};
                String iconTitles[] = {"真实乐器"};
                showDialog(icons, iconTitles, 1, android.view.Gravity.TOP, R.layout.header_publish, 0, new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        // Only position 0 opens the record activity; every position then dismisses
                        // the dialog.
                        switch (position) {
                            case 0:
                                Intent intent = new Intent(PFDiscoveryFragment.this, PFRecordStaveActivity.class);
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                });
            }
        });

        SharedPreferences sharedPreferences = getSharedPreferences("work_hint", 0);
        boolean isShowHint = false;
        if (isShowHint) {
            TextView workHintText = (TextView) findViewById(R.id.work_hint_text);
            float lineHeight = getResources().getDimensionPixelSize(R.dimen.text_size_15sp);
            SpannableString s = new SpannableString("点+发布作品吧！");
            Drawable d = getResources().getDrawable(R.drawable.btn_jia_normal);
            //设置高度
            d.setBounds(0, 0, (int) (lineHeight * 1.3f), (int) (lineHeight * 1.3f));
            //跟字符串，将“表情”和字符串关联
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
            // Replaces the character at index 1, the plus sign, with the drawable; if the
            // dimension resolves to 30 px, the bounds are 39 by 39.
            s.setSpan(span, 1, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            workHintText.setText(s);
            workHintText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onHintClick();
                }
            });
            workHintText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the hint and stores show_hint as false; commit writes synchronously before returning.
     */
    private void onHintClick() {
        TextView workHintText = (TextView) findViewById(R.id.work_hint_text);
        workHintText.setVisibility(View.GONE);
        SharedPreferences sharedPreferences = getSharedPreferences("work_hint", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("show_hint", false);
        edit.commit();
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.segmentText.setOnCheckedChangeListener(this);
        mHeaderLayout.setListener(this);

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Any checked id other than button_one maps to index 1.
        int next = i == R.id.button_one ? 0 : 1;
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        // For two tabs, (next + 1) % 2 gives the other index: 0 hides 1, and 1 hides 0.
        ft.hide(fragments[(next + 1) % 2]);
        if (!fragments[next].isAdded()) {
            // The tag given here must match the one looked up in onCreate so that restoration
            // finds it.
            ft.add(R.id.fragment_container, fragments[next], next == 0 ? "hotest" : "newest");
        }
        ft.show(fragments[next]).commit();
        currentIndex = next;
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    /**
     * Required by the header listener interface; the right button is hidden, so nothing is done.
     */
    @Override
    public void onRightClicked() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Reaches the fragments through their static instance fields rather than the array, and
        // only the one at currentIndex gets the result.
        if (currentIndex == 0) {
            PFDiscoveryHotestFragment.instance.onActivityResult(requestCode, resultCode, data);
        } else if (currentIndex == 1) {
            PFDiscoveryNewestFragment.instance.onActivityResult(requestCode, resultCode, data);
        }
    }
}
