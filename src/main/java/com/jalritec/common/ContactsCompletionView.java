/*
 * Turns a separated string into child TextViews and places them in wrapped rows. setString
 * replaces all children; onMeasure walks the children to count lines and find the widest one;
 * onLayout repeats the same walk to place each child. The two wrapping tests must stay in step, or
 * children are placed differently from how they were measured. Both skip GONE children and use one
 * spacing between tags and between lines.
 */
package com.jalritec.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A person's tags in a list row: one tag view per tag, laid out left to right and wrapped onto the
 * next line when a line is full. Each tag view is inflated from the layout given to
 * setTagViewLayoutRes (a TextView at its root), or is a plain TextView when none is given.
 */
public class ContactsCompletionView extends ViewGroup {

    /**
     * 0 means no layout was given, so setString builds plain TextViews instead of inflating.
     */
    private int tagViewLayoutRes = 0;
    /**
     * 4dp in pixels, truncated to an int, e.g. 8 px at density 2.0.
     */
    private final int spacing;

    public ContactsCompletionView(Context context) {
        this(context, null);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        spacing = (int) (4 * getResources().getDisplayMetrics().density);
    }

    public void setTagViewLayoutRes(int layoutRes) {
        this.tagViewLayoutRes = layoutRes;
    }

    /**
     * Shows the tags of a string split at sep, e.g. "钢琴 吉他" with " "; empty pieces are
     * skipped and null shows none.
     */
    public void setString(String tags, String sep) {
        // Old tags go first, so each call replaces the tags rather than adding to them.
        removeAllViews();
        if (TextUtils.isEmpty(tags)) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Pattern.quote makes sep literal, so a separator such as "." or "|" splits on that
        // character instead of acting as a regular expression.
        for (String tag : tags.split(java.util.regex.Pattern.quote(sep))) {
            if (TextUtils.isEmpty(tag.trim())) {
                continue;
            }
            TextView view;
            if (tagViewLayoutRes != 0) {
                // Inflated against this view without attaching, so the layout's root gets this
                // view's layout params; addView attaches it below.
                view = (TextView) inflater.inflate(tagViewLayoutRes, this, false);
            } else {
                view = new TextView(getContext());
            }
            view.setText(tag.trim());
            view.setClickable(false);
            view.setFocusable(false);
            addView(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int innerWidth = maxWidth - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each tag is capped at the inner width, never below 0, and may be as tall as it
            // likes.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, innerWidth), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Wraps only when the line already holds a tag, so a tag wider than the row still gets
            // its own line. Example: inner width 200, spacing 8, tags 90, 90, 30: 90+8+90=188
            // fits, then 188+8+30=226 > 200 starts a second line.
            if (lineWidth > 0 && lineWidth + spacing + w > innerWidth) {
                height += lineHeight + spacing;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? spacing : 0) + w;
            lineHeight = Math.max(lineHeight, h);
            usedWidth = Math.max(usedWidth, lineWidth);
        }
        // Adds the last line; with no visible children the size is just the padding.
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int innerWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // x minus the left padding is the line's width plus one trailing spacing, so this
            // matches the test in onMeasure.
            if (x > getPaddingLeft() && x - getPaddingLeft() + w > innerWidth) {
                x = getPaddingLeft();
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
