/*
 * Binds each FileUri to a SongPaidItem row that shows its name, plus a commit button that sends
 * the row's rating as a comment for its song. On success the song is marked commented, and the
 * adapter refreshes. Rebinding then hides the other button for items that have no song or are
 * already commented. Items come straight from the inherited datas list by position.
 */
package com.jalritec.pianolearn;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalritec.pianolearn.db.UserInfoKeeper;
import com.jalritec.pianolearn.http.DownloadPublication;
import com.jalritec.pianolearn.http.api.ApiConfig;
import com.jalritec.pianolearn.http.api.BabyApi;
import com.jalritec.pianolearn.market.MyAdapter;
import com.jalritec.pianolearn.market.SongPaidItem;

class IconArrayAdapter extends MyAdapter<FileUri> {
	public IconArrayAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		/** Return the View for the given song item, at the given position */
		if (convertView == null) {
			// Rows are reused when given; new ones are built on the application context.
			convertView = new SongPaidItem(context.getApplicationContext());
		}

		SongPaidItem item = (SongPaidItem) convertView;

		TextView uname = item.getName();
		Button commit = item.getCommit();
		Button pluse = item.getButton();
		RatingBar ratingBar=item.getRatingBar();
		PopupWindow popupWindow=item.getPopupWindow();
		// A non-focusable button keeps the row itself able to receive list item clicks.
		commit.setFocusable(false);
		uname.setText(getItem(position).toString());

		commit.setOnClickListener(new View.OnClickListener() {
			// Each bind creates a listener tied to this row's position; the refresh in onFinaly
			// rebinds rows with the updated commented state.
			private DownloadPublication.myOnsendInfomationListener onsendInfomationListener = new DownloadPublication.myOnsendInfomationListener() {

				@Override
				public void onSendSuccess(Object obj) {
					getItem(position).song.setCommented(true);
				}

				@Override
				public void onSendFaild(Object obj) {
				}

				@Override
				public void onNetWorksError() {
				}

				@Override
				public void onFinaly() {
					IconArrayAdapter.this.notifyDataSetChanged();
				}
			};
			@Override
			public void onClick(View v) {
				new ApiConfig().setDialog(true);
				// Sends user id, current rating and song id with a dialog-enabled config; the
				// popup closes right away without waiting for the reply.
				BabyApi.getInstance(context).setConfig(
						new ApiConfig().setDialog(true))
						.excuteSongComment(
								UserInfoKeeper.getUserId(context),
								ratingBar.getRating(), getItem(position).song.getId(),
								onsendInfomationListener);
				popupWindow.dismiss();
			}
		});
		// Hidden when the item has no song or its song is already commented.
		pluse.setVisibility((getItem(position).song == null || getItem(position).song
				.isCommented()) ? View.GONE : View.VISIBLE);
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public FileUri getItem(int position) {
		return datas.get(position);
	}

}
