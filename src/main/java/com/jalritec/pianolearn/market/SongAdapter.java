/*
 * Fills recycled SongItem rows from Song records. Each row gets its name and type, score, price in
 * credits, creation date, download count, creator and an audio source URL.
 */
package com.jalritec.pianolearn.market;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.market.mode.Song;

public class SongAdapter extends MyAdapter<Song> {
	private static final String[] STEP={"玩家","老师","疯子","达人","明星","教练"};
	public SongAdapter(Context c) {
		super(c);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The data is fetched before the null check, so a bad position fails before any view is
		// built.
		Song data = datas.get(position);
		// A new row is created only when the list has none to recycle. Its child views are cached
		// in a Holder kept in the tag, so reused rows skip the getter calls.
		if (convertView == null) {
			convertView = new SongItem(context.getApplicationContext());
			Holder holder = new Holder();
			holder.name = ((SongItem) convertView).getName();
			holder.price = ((SongItem) convertView).getPrice();
			holder.user = ((SongItem) convertView).getUser();
			holder.score = ((SongItem) convertView).getScore();
			holder.lable = ((SongItem) convertView).getLable();
			holder.times=((SongItem) convertView).getTimes();
			holder.listen=((SongItem)convertView).getListen();
			convertView.setTag(holder);
		}
		Holder holder = (Holder) convertView.getTag();
		holder.name.setText(context.getString(R.string.piano_market_item_songname,
				data.getName(),data.getType_name()));
		holder.score.setText(context.getString(R.string.piano_market_item_score,
				data.getScore()));
		holder.price.setText(context.getString(R.string.piano_market_item_credits, 
				""+(int)(10000*Double.parseDouble(data.getPrice()))));
		holder.user.setText(context.getString(R.string.piano_market_item_createdate,
				data.getCreated_date()));
		holder.times.setText(context.getString(R.string.piano_market_item_downloadtimes,
				data.getDownload_times()));
		holder.lable.setText(context.getString(R.string.piano_market_createdby,
				data.getUser_name()));
		// The playable URL is the server's "/market/" path followed by the song's relative file
		// URL.
		holder.listen.setRecource(com.jalritec.config.ServerSettings.url("/market/")+data.getFile_url());
		return convertView;
	}

	public static class Holder {
		TextView name;
		TextView score;
		TextView price;
		TextView user;
		TextView times;
		TextView lable;
		AudioPlayButton listen;
	}
}
