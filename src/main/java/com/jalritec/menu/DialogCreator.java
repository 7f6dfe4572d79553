/*
 * Builds and shows a new AlertDialog each time showDialog is called, from the title, message and
 * ensure text held at that moment. The button text must be set before showDialog, while the
 * listener is read only when the user answers.
 */
package com.jalritec.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A two-button alert (ensure / cancel) with a title and a message; the choice goes to the
 * OnEnsureListener: true for ensure, false for cancel or back.
 */
public class DialogCreator {

	private final Context mContext;
	private final String mTitle;
	private final String mContent;
	/**
	 * Label of the positive button unless setEnsureButtonText replaces it before the dialog is
	 * built.
	 */
	private String mEnsureText = "确定";
	private OnEnsureListener mListener;

	public DialogCreator(Context context, String title, String content) {
		mContext = context;
		mTitle = title;
		mContent = content;
	}

	public void setOnEnsureListener(OnEnsureListener listener) {
		mListener = listener;
	}

	public void setEnsureButtonText(String text) {
		mEnsureText = text;
	}

	public void showDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle(mTitle)
				.setMessage(mContent)
				.setPositiveButton(mEnsureText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// With no listener set, the choice is simply dropped.
						if (mListener != null) {
							mListener.ensure(true);
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mListener != null) {
							mListener.ensure(false);
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Back or an outside touch cancels without a button press; the buttons'
					// dismiss() does not fire this, so each close reports once.
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mListener != null) {
							mListener.ensure(false);
						}
					}
				})
				.show();
	}
}
