/*
 * An abstract list adapter that holds a List, counts its items and returns items by position;
 * subclasses supply getView and getItemId.
 */
package com.jalritec.pianolearn.market;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class MyAdapter<T> extends BaseAdapter {
	protected List<T> datas;
	protected Context context;

	public MyAdapter(Context c) {
		this.context = c;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before any data arrives.
		return datas == null ? 0 : datas.size();
	}

	/**
	 * Replaces the list by reference rather than copying it, then asks attached views to redraw.
	 */
	public void notifyDataSetChanged(List<T> songTypes) {
		this.datas = songTypes;
		notifyDataSetChanged();
	}

	@Override
	public T getItem(int position) {
		return datas.get(position);
	}
}
