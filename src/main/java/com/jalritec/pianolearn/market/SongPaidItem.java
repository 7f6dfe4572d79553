/*
 * A list row that shows a song name and a rating button. The button toggles a popup holding a
 * RatingBar that starts at 3 and a commit button. The popup content is an inner PopupPluse, which
 * adds the outer item's ratingBar and commit. Because of that, the constructor creates both views
 * before building it. Touching the popup content closes the popup, and closing it re-enables this
 * row.
 */
package com.jalritec.pianolearn.market;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.util.MyStyle;

public class SongPaidItem extends BBLinearLayout {

	TextView name;
	private Button button;
	RatingBar ratingBar;
	Button commit;
	
	private PopupWindow popupWindow;
	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

	protected PopupPluse popuPluse;
	
	public PopupPluse getPopuPluse() {
		return popuPluse;
	}
	
	public RatingBar getRatingBar() {
		return ratingBar;
	}
	
	public Button getCommit() {
		return commit;
	}

	public TextView getName() {
		return name;
	}
	
	public Button getButton() {
		return button;
	}


	public SongPaidItem(Context context) {
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		name = MyStyle.getTextView(context, 24f, MyStyle.COLOR_TEXT_WHITE, true);
		button = new Button(getContext());
		ratingBar = new RatingBar(context);
		commit=new Button(context);
		// PopupPluse must be constructed after ratingBar and commit are set, since its constructor
		// adds those fields as children.
		popuPluse=new PopupPluse(context);
		commit.setText("提交");
		ratingBar.setRating(3.0f);
		// addPop runs last because it wraps popuPluse in the PopupWindow and calls hidePop, which
		// needs popupWindow.
		addName();
		addIcon();
		addPop();
	}

	private void addPop() {
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		popuPluse.setLayoutParams(lp);
		popuPluse.setBackgroundResource(R.drawable.pinfenbg);
		
		popupWindow = new PopupWindow(popuPluse, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Re-enables this row whenever the popup closes, whatever closed it.
				setEnabled(true);
			}
		});
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
		// Any touch on the popup content closes the popup. Returning false leaves the touch
		// unconsumed, so the content's own touch handling can still run.
		popuPluse.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hidePop();
				return false;
			}
		});
		// Nothing is shown yet; this call only keeps the popup in the closed state.
		hidePop();
	}
	
	public void hidePop(){
		popupWindow.dismiss();
	}

	public void showPop() {
		// Both views are measured with unspecified specs so that measured sizes exist before
		// positioning. The x offset is the button's measured width scaled, and the y offset is
		// -120 scaled, which raises the popup above the name's bottom edge.
		name.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		popuPluse.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		popupWindow.showAsDropDown(name,AppHelper.scale2Ios_W(button.getMeasuredWidth()),AppHelper.scale2Ios_H(-120f));
	}

	public boolean isPopShow() {
		return popupWindow.isShowing();
	}

	private void addIcon() {

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int scale2Ios_H = AppHelper.scale2Ios_H(12F);
		params.rightMargin = scale2Ios_H;
		params.topMargin = scale2Ios_H;
		params.bottomMargin = scale2Ios_H;
		params.leftMargin = scale2Ios_H;
		button.setLayoutParams(params);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The button toggles the popup: a click while it is showing closes it, and any
				// other click opens it.
				if(isPopShow()){
					hidePop();
				}else{
					showPop();
				}

			}
		});
		addView(button);
		button.setText("评分");
		// Making the button non-focusable keeps it from taking focus away from the list row that
		// contains it.
		button.setFocusable(false);
	}

	private void addName() {
		// Weight 1 lets the name take the spare width, which pushes the rating button to the end
		// of the row. Both views use 12 scaled units of margin on every side.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
		int scale2Ios_H = AppHelper.scale2Ios_H(12F);
		params.rightMargin = scale2Ios_H;
		params.topMargin = scale2Ios_H;
		params.bottomMargin = scale2Ios_H;
		params.leftMargin = scale2Ios_H;
		name.setLayoutParams(params);
		addView(name);
	}
	public class PopupPluse extends BBLinearLayout {

		public PopupPluse(Context context) {
			super(context);
			setOrientation(VERTICAL);
			LayoutParams lp=new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT,1.0f);
			addView(ratingBar,lp);
			addView(commit,lp);
		}
		
		
	}
}
