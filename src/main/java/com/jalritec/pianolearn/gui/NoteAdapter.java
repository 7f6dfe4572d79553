/*
 * Feeds a list with one NoteBlockView per sub-picker of the current NotePicker and chooses each
 * view's line count from how many pickers that row holds. The view type equals the line count
 * minus one, so the list only hands back reusable views with the row's line count.
 */
package com.jalritec.pianolearn.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalritec.pianolearn.note.BlockPicker;
import com.jalritec.pianolearn.note.NotePicker;
import com.jalritec.pianolearn.widget.NoteBlockView;

public class NoteAdapter extends BaseAdapter {
	final int VIEW_TYPE = 4;
	final int TYPE_0 = 0;
	final int TYPE_1 = 1;
	final int TYPE_2 = 2;
	final int TYPE_3 = 3;
	private Context context;
	NotePicker notePicker;

	public NoteAdapter(Context context, NotePicker notePicker) {
		super();
		this.context = context;
		this.notePicker = notePicker;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE;
	}

	@Override
	public int getItemViewType(int position) {
		// A row with 3 sub-pickers gives type 2, which is built below as NoteBlockView(context,
		// 3). Types 0 to 3 match getViewTypeCount.
		return notePicker.getPicker(position).sizeOfPcker() - 1;
	}

	@Override
	public int getCount() {
		// The list has zero rows while no picker is set, so the methods that dereference
		// notePicker are not reached.
		return notePicker != null ? notePicker.sizeOfPcker() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case TYPE_0:
				convertView = new NoteBlockView(context, 1);
				break;
			case TYPE_1:
				convertView = new NoteBlockView(context, 2);
				break;
			case TYPE_2:
				convertView = new NoteBlockView(context, 3);
				break;
			case TYPE_3:
				convertView = new NoteBlockView(context, 4);
				break;
			default:
				break;
			}
		}
		BlockPicker blockPicker = (BlockPicker) notePicker.getPicker(position);
		((NoteBlockView) convertView).setNotePicker(blockPicker);
		return convertView;
	}

	static class ViewHolder {
		
	}
	
	public void setNotePicker(NotePicker notePicker) {
		this.notePicker = notePicker;
		// The list rebuilds its rows from the new picker.
		notifyDataSetChanged();
	}
}
