/*
 * Shows the publish-work layout with just a header titled for publishing. The header's left button
 * finishes the activity, and its right button is hidden.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;

public class PFPublishWorkActivity extends Activity implements PFHeader.PFHeaderListener {
    private PFHeader mHeaderLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_publish_work);
        
        init();
    }

    private void init() {
        mHeaderLayout = (PFHeader) findViewById(R.id.mainActivity_header);
        mHeaderLayout.setDefaultTitle("发布作品", "");
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setListener(this);
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        
    }
}
