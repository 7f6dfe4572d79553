/*
 * Fills recycled SongTypeItem rows with the name of each SongType, using a Holder cached in the
 * row's tag.
 */
package com.jalritec.pianolearn.market;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalritec.pianolearn.market.mode.SongType;

public class SongTypeAdapter extends MyAdapter<SongType> {
	public SongTypeAdapter(Context c) {
		super(c);
	}


	@Override
	public long getItemId(int position) {
		// Always returns 0, so item ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SongType data = datas.get(position);
		// A row is built and its name view cached only when there is no recycled row; recycled
		// rows reuse the Holder from their tag.
		if (convertView == null) {
			convertView = new SongTypeItem(context.getApplicationContext());
			Holder holder = new Holder();
			holder.name = ((SongTypeItem) convertView).getName();
			convertView.setTag(holder);
		}
		Holder holder = (Holder) convertView.getTag();
		holder.name.setText(data.getName());
		return convertView;
	}

	static class Holder {
		TextView name;
	}
}
