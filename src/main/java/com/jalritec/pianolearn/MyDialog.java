package com.jalritec.pianolearn;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Base of the lesson program's own dialogs: a plain dialog without a title bar; subclasses set
 * the content.
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
