/*
 * Replacement for the tag-view library's TagListView (com.niceapp.lib.tagview.widget): shows one
 * TagView per tag of a separated string, left to right in lines that wrap at the view's width. A
 * TagView is inflated from the tag layout when one is set (its root a TagView, or a TextView whose
 * look the TagView takes); the background and text colour resources, when set, apply to each tag.
 */
package com.niceapp.lib.tagview.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TagListView extends ViewGroup {

	public interface OnTagClickListener {
		void onTagClick(TagView tagView, Tag tag);
	}

	private final int mSpacing;
	private final List<Tag> mTags = new ArrayList<Tag>();
	private int mTagViewLayoutRes;
	private int mTagViewBackgroundRes;
	private int mTagViewTextColorRes;
	private OnTagClickListener mOnTagClickListener;

	public TagListView(Context context) {
		this(context, null);
	}

	public TagListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
				context.getResources().getDisplayMetrics());
	}

	public void setTagViewLayoutRes(int layoutRes) {
		mTagViewLayoutRes = layoutRes;
	}

	public void setTagViewBackgroundRes(int backgroundRes) {
		mTagViewBackgroundRes = backgroundRes;
	}

	public void setTagViewTextColorRes(int textColorRes) {
		mTagViewTextColorRes = textColorRes;
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		mOnTagClickListener = listener;
		for (int i = 0; i < getChildCount(); i++) {
			bindClick((TagView) getChildAt(i), mTags.get(i));
		}
	}

	/** Shows one tag per non-empty piece of value split at sep; ids follow the pieces' order. */
	public void setString(String value, String sep) {
		removeAllViews();
		mTags.clear();
		if (TextUtils.isEmpty(value)) {
			return;
		}
		for (String piece : value.split(Pattern.quote(sep))) {
			if (piece.length() == 0) {
				continue;
			}
			Tag tag = new Tag(mTags.size(), piece);
			mTags.add(tag);
			TagView tagView = createTagView();
			tagView.setText(piece);
			bindClick(tagView, tag);
			addView(tagView);
		}
	}

	private TagView createTagView() {
		if (mTagViewLayoutRes == 0) {
			TagView tagView = new TagView(getContext());
			applyResources(tagView);
			return tagView;
		}
		View view = LayoutInflater.from(getContext()).inflate(mTagViewLayoutRes, this, false);
		TagView tagView;
		if (view instanceof TagView) {
			tagView = (TagView) view;
		} else {
			TextView source = (TextView) view;
			tagView = new TagView(getContext());
			tagView.setLayoutParams(source.getLayoutParams());
			tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getTextSize());
			tagView.setTextColor(source.getTextColors());
			tagView.setGravity(source.getGravity());
			tagView.setTypeface(source.getTypeface());
			tagView.setMinHeight(source.getMinHeight());
			tagView.setMinWidth(source.getMinWidth());
			tagView.setBackground(source.getBackground());
			tagView.setPadding(source.getPaddingLeft(), source.getPaddingTop(), source.getPaddingRight(),
					source.getPaddingBottom());
		}
		applyResources(tagView);
		return tagView;
	}

	private void applyResources(TagView tagView) {
		if (mTagViewBackgroundRes != 0) {
			tagView.setBackgroundResource(mTagViewBackgroundRes);
		}
		if (mTagViewTextColorRes != 0) {
			tagView.setTextColor(ContextCompat.getColorStateList(getContext(), mTagViewTextColorRes));
		}
	}

	private void bindClick(final TagView tagView, final Tag tag) {
		if (mOnTagClickListener == null) {
			tagView.setOnClickListener(null);
			tagView.setClickable(false);
			return;
		}
		tagView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnTagClickListener != null) {
					mOnTagClickListener.onTagClick(tagView, tag);
				}
			}
		});
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p)
				: new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int available = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int lineWidth = 0;
		int lineHeight = 0;
		int widest = 0;
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			if (lineWidth > 0 && lineWidth + mSpacing + childWidth > available) {
				height += lineHeight + mSpacing;
				lineWidth = childWidth;
				lineHeight = childHeight;
			} else {
				lineWidth += (lineWidth > 0 ? mSpacing : 0) + childWidth;
				lineHeight = Math.max(lineHeight, childHeight);
			}
			widest = Math.max(widest, lineWidth);
		}
		height += lineHeight;
		setMeasuredDimension(
				resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int available = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			if (x > 0 && x + mSpacing + childWidth > available) {
				y += lineHeight + mSpacing;
				x = 0;
				lineHeight = 0;
			} else if (x > 0) {
				x += mSpacing;
			}
			int left = getPaddingLeft() + x + lp.leftMargin;
			int top = y + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
	}
}
