/*
 * Shows a fixed, non-refreshing list of application choices built from two resource arrays, with a
 * header whose left button goes back and whose right button is hidden. A tap on the first entry
 * opens PFTeacherModifyActivity once the phone check passes. A tap on the second opens the concert
 * apply web page through DefaultRequestHandler. Other taps do nothing.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.common.PFHeader;
import com.jalritec.config.AppConstants;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFTeacherModifyActivity;

import org.kobjects.htmlview.DefaultRequestHandler;

public class PFOfficialApplyActivity extends BaseActivity implements PFHeader.PFHeaderListener, AdapterView.OnItemClickListener{
	private PFHeader mHeaderLayout;
	private PullToRefreshListView mListView;
	private OfficialAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfofficial_apply);
		initViews();
		initEvents();
	}
	
	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader)findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("官方申请", "");
		mHeaderLayout.setListener(this);
		mListView = (PullToRefreshListView)findViewById(R.id.chatlist_listview);
		// Pull-to-refresh is switched off because the entries come from resources and never
		// reload.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
	}
	
	@Override
	protected void initEvents() {
		mAdapter = new OfficialAdapter();
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setOnItemClickListener(this);
	}

	@Override
	public void onLeftClicked() {
		onBackPressed();
	}

	@Override
	public void onRightClicked() {
	}
	
	/**
	 * Text and icon for a row share the same index in the two parallel arrays. The count comes
	 * from the string array, so the icon array must have at least as many entries.
	 */
	class OfficialAdapter extends BaseAdapter{
		String[] itemsString;
		TypedArray itemIcon;
		
		private LayoutInflater mInflater;
		public OfficialAdapter() {
			itemsString = getResources().getStringArray(R.array.apply_item_string);
			itemIcon = getResources().obtainTypedArray(R.array.apply_item_icon);
			// Rows are inflated through the application context.
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return itemsString.length;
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
			IconItemHolder holder;
			// A recycled row is reused only if it carries a holder in its tag; otherwise a new row
			// is inflated and its holder is stored.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.list_iconitem_personal, null);
				holder = new IconItemHolder();
				convertView.setTag(holder);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
				holder.icon = (ImageView) convertView.findViewById(R.id.photo);
			} else {
				holder = (IconItemHolder) convertView.getTag();
			}
			
			holder.title.setText(itemsString[position]);
			// Only title and icon are filled; subTitle is looked up but left unchanged.
			holder.title.setTextColor(getResources().getColor(R.color.black_deep));
			holder.icon.setImageDrawable(itemIcon.getDrawable(position));
			return convertView;
		}	
	}
	
	class IconItemHolder{
		TextView title;
		TextView subTitle;
		ImageView icon;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = null;
		// position 0 is the list header
		switch (position-1) {
		case 0:
			// If checkPhone returns false, intent stays null and nothing is started.
			if (this.checkPhone("老师认证需要您先绑定手机")) {
				intent = new Intent(this, PFTeacherModifyActivity.class);
			}
			break;
		case 1:
			// The URL is AppConstants.PLATFORM_MUSIC_WEB_SERVER followed by "/concert/apply.html".
			// This branch opens the page directly, so intent stays null.
			DefaultRequestHandler.webViewUrlPressed(String.format("%s%s",AppConstants.PLATFORM_MUSIC_WEB_SERVER,"/concert/apply.html"), this);
			break;
		default:
			break;
		}
		
		if (intent != null) {
			startActivity(intent);
		}
	}
}
