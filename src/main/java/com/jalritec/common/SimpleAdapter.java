/*
 * Shows a fixed set of titles with optional icons, one per position, inflating the grid or list
 * item layout only when no view is handed back for reuse. The item count comes from titles alone,
 * and icons are matched to titles by index. A title with no matching icon, or an adapter with null
 * icons, gets its icon view hidden.
 */
package com.jalritec.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

/**
 * Items of a choice dialog: an icon and a title each, the icon above the title in a grid, beside
 * it in a list. The item is the title.
 */
public class SimpleAdapter extends BaseAdapter {

    private final LayoutInflater layoutInflater;
    private final boolean isGrid;
    private final int[] icons;
    private final String[] titles;

    public SimpleAdapter(Context context, boolean isGrid, int[] icons, String[] titles) {
        this.layoutInflater = LayoutInflater.from(context);
        this.isGrid = isGrid;
        this.icons = icons;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        // A null titles array gives an empty adapter rather than an error.
        return titles == null ? 0 : titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A reused view is filled as it is, so both layouts must hold pf_simple_icon and
            // pf_simple_title.
            view = layoutInflater.inflate(isGrid ? R.layout.pf_simple_grid_item_view : R.layout.pf_simple_list_item_view,
                    parent, false);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.pf_simple_icon);
        TextView title = (TextView) view.findViewById(R.id.pf_simple_title);
        if (icons != null && position < icons.length) {
            icon.setImageResource(icons[position]);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        title.setText(titles[position]);
        return view;
    }
}
