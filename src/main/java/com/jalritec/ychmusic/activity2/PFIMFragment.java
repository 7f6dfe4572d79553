/*
 * Builds a two-page messages and friends screen in which the header's two-button segment picks the
 * page shown. Page 0 is a chat list and page 1 a friend list, both created by the pager adapter.
 * The tab indicator is bound to the pager but hidden, which leaves the segment as the only visible
 * switcher.
 */
package com.jalritec.ychmusic.activity2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChatListFragment;
import com.viewpagerindicator.TabPageIndicator;
import com.almefen.demo.group.model.IMConversation;

import java.util.ArrayList;

public class PFIMFragment extends BaseFragment<ArrayList<IMConversation>> {

    private PFHeader mHeaderLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_im, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void init() {

    }

    @Override
    protected void initViews() {
        // getView is non-null only after onCreateView has returned the inflated layout, so this
        // runs after that point.
        mHeaderLayout = (PFHeader) getView().findViewById(R.id.chatlist_header);
        mHeaderLayout.getmLeftBtn().setVisibility(View.GONE);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("作品", "");

        // Shows the segment and hides the plain title and tools, so the two buttons take the
        // title's place.
        mHeaderLayout.findViewById(R.id.segment_text).setVisibility(View.VISIBLE);


        ((TextView) mHeaderLayout.findViewById(R.id.button_one)).setText("消息");
        ((TextView) mHeaderLayout.findViewById(R.id.button_two)).setText("好友");
        mHeaderLayout.findViewById(R.id.header_stv_title).setVisibility(View.GONE);
        mHeaderLayout.findViewById(R.id.head_button_tools).setVisibility(View.GONE);


        // Uses the child fragment manager because the pages are nested inside this fragment.
        FragmentPagerAdapter adapter = new GoogleMusicAdapter(getChildFragmentManager());
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        indicator.setVisibility(View.GONE);

        mHeaderLayout.segmentText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any checked id other than button_one selects page 1.
                int item = i == R.id.button_one ? 0 : 1;
                pager.setCurrentItem(item);

            }
        });
    }

    @Override
    protected void initEvents() {

    }

    class GoogleMusicAdapter extends FragmentPagerAdapter {
        /**
         * Read when the adapter is built. getPageTitle indexes it with positions 0 and 1, so the
         * array needs at least two entries.
         */
        String[] titles = getResources().getStringArray(R.array.imtitle);

        public GoogleMusicAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gets the chat list and any other position the friend list. getCount fixes
            // the total at two.
            if (position==0) {
                return new PFChatListFragment();
            } else {
                return new PFFriendListFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return 2;
        }

    }
}
