/*
 * Shows a guide screen whose three buttons each open another screen: stave recording, discovery,
 * and the works list of the logged-in user. initViews looks up the buttons and initEvents then
 * attaches a click listener to each, so initViews has to run first.
 */
package com.jalritec.ychmusic.activity2.record;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFDiscoveryFragment;
import com.jalritec.ychmusic.activity.PFRecordStaveActivity;

public class PFRecordGuideFragment extends BaseFragment {


    private View btn_discovery;
    private View btn_record;
    private View btn_works;

    /**
     * Both parameters are ignored; the fragment always gets an empty arguments Bundle.
     */
    public static PFRecordGuideFragment newInstance(String param1, String param2) {
        PFRecordGuideFragment fragment = new PFRecordGuideFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, which leaves attaching to
        // the fragment framework.
        return inflater.inflate(R.layout.fragment_pfrecord_guide, container, false);
    }

    @Override
    protected void initViews() {
        // These lookups fill the fields that initEvents dereferences, so they must happen before
        // listeners are set.
        btn_discovery = findViewById(R.id.btn2discovery);
        btn_record = findViewById(R.id.btn2record);
        btn_works = findViewById(R.id.btn2works);
    }

    @Override
    protected void initEvents() {

        btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent gets an extra flag before the recording screen starts.
                Intent intent = new Intent(getActivity(), PFRecordStaveActivity.class);
                intent.addFlags(0x40000000);
                startActivity(intent);
            }
        });

        btn_discovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), PFDiscoveryFragment.class));
            }
        });

        btn_works.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current login user's id and nickname are passed, so PFWorksActivity finds
                // userId equal to loginUserId, treats the viewer as the owner and can show the
                // two-tab layout.
                startActivity(PFWorksActivity.createActivity(getActivity(), AccountInfoManager.sharedManager().loginUserId(), AccountInfoManager.sharedManager().loginUserNickname()));
            }
        });

    }

    @Override
    protected void init() {

    }

    /**
     * Callback contract through which a host could receive a Uri from this fragment.
     */
    public interface OnFragmentInteractionListener {

        public void onFragmentInteraction(Uri uri);
    }

}
