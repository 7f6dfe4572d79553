package com.jalritec.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * An album of up to MAX_PHOTOS square photos, COLUMNS to a row. Each entry of getAttachments() is
 * either an attachment id the server holds (digits) or the path of a local picture not uploaded
 * yet. A tap on a photo goes to the item click listener with the photo's index. In Edit mode an
 * add tile follows the photos while there is room; a tap on it goes to the listener given to
 * setOnClickListener.
 */
public class PhotoCell extends ViewGroup {

    public enum Mode {
        Edit, Normal
    }

    public static final int MAX_PHOTOS = 8;
    public static final int COLUMNS = 4;

    private ArrayList<String> attachments;
    private Mode mode = Mode.Normal;
    private AdapterView.OnItemClickListener itemClickListener;
    private OnClickListener addClickListener;
    private final int spacing;

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final DisplayImageOptions options;

    public PhotoCell(Context context) {
        this(context, null);
    }

    public PhotoCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        spacing = (int) (4 * getResources().getDisplayMetrics().density);
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getContext().getApplicationContext()));
        }
        options = new DisplayImageOptions.Builder().resetViewBeforeLoading().cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        rebuild();
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        rebuild();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * The listener for the add tile; the cell itself does not take clicks.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.addClickListener = listener;
    }

    /**
     * Null until the photos have been set or one has been added.
     */
    public ArrayList<String> getAttachments() {
        return attachments;
    }

    /**
     * Replaces the photos; empty entries are skipped and at most MAX_PHOTOS are kept.
     */
    public void setAttachmentsWithStrngs(String[] ids) {
        attachments = new ArrayList<String>();
        if (ids != null) {
            for (String id : ids) {
                if (id != null && !TextUtils.isEmpty(id.trim()) && attachments.size() < MAX_PHOTOS) {
                    attachments.add(id.trim());
                }
            }
        }
        rebuild();
    }

    /**
     * The entries joined with commas, e.g. "12,34"; "" when there are none.
     */
    public String getAttachmentsString() {
        if (attachments == null) {
            return "";
        }
        return TextUtils.join(",", attachments);
    }

    /**
     * The entries as numbers; every entry must be an attachment id by then.
     */
    public JSONArray getAttachmentsIntsArray() {
        JSONArray array = new JSONArray();
        if (attachments != null) {
            for (String id : attachments) {
                array.put(Integer.valueOf(id).intValue());
            }
        }
        return array;
    }

    /**
     * Appends a local picture while there is room.
     */
    public void addLocalItem(String path) {
        if (attachments == null) {
            attachments = new ArrayList<String>();
        }
        if (attachments.size() < MAX_PHOTOS) {
            attachments.add(path);
        }
        rebuild();
    }

    /**
     * Removes the photo at index together with its entry.
     */
    @Override
    public void removeViewAt(int index) {
        if (attachments != null && index >= 0 && index < attachments.size()) {
            attachments.remove(index);
        }
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        int count = attachments == null ? 0 : attachments.size();
        int tile = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        for (int i = 0; i < count; i++) {
            final int position = i;
            ImageView photo = new ImageView(getContext());
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setBackgroundResource(R.drawable.pf_view_placeholder_bg);
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, position, position);
                    }
                }
            });
            addView(photo);
            imageLoader.displayImage(imageUri(attachments.get(i), tile), photo, options);
        }
        if (mode == Mode.Edit && count < MAX_PHOTOS) {
            TextView add = new TextView(getContext());
            add.setGravity(Gravity.CENTER);
            add.setText("+");
            add.setTextSize(32);
            add.setTextColor(getResources().getColor(R.color.pf_view_text_light));
            add.setBackgroundResource(R.drawable.pf_view_placeholder_bg);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addClickListener != null) {
                        addClickListener.onClick(PhotoCell.this);
                    }
                }
            });
            addView(add);
        }
        requestLayout();
    }

    private static String imageUri(String entry, int size) {
        if (entry.matches("\\d+")) {
            return PFInterface.imageAttachmentUrl(entry, new PFInterface.Size(size, size));
        }
        if (entry.contains("://")) {
            return entry;
        }
        return "file://" + entry;
    }

    private int tileSize(int width) {
        int inner = width - getPaddingLeft() - getPaddingRight() - spacing * (COLUMNS - 1);
        return Math.max(0, inner / COLUMNS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        int tile = tileSize(width);
        int childSpec = MeasureSpec.makeMeasureSpec(tile, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childSpec, childSpec);
        }
        int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
        int height = getPaddingTop() + getPaddingBottom() + rows * tile + Math.max(0, rows - 1) * spacing;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int tile = tileSize(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            int column = i % COLUMNS;
            int row = i / COLUMNS;
            int left = getPaddingLeft() + column * (tile + spacing);
            int top = getPaddingTop() + row * (tile + spacing);
            getChildAt(i).layout(left, top, left + tile, top + tile);
        }
    }
}
