package com.jalritec.ychmusic.dialog;

import android.view.View;

/**
 * Click on a button of a ConfirmDialog.
 */
public interface CustomDialogInterface {
	void onClick(View v);
}
