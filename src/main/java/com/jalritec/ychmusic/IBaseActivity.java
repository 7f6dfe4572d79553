/*
 * Declares the toast, loading-dialog and AsyncTask helpers an activity base offers, with text and
 * string-resource toast variants.
 */
package com.jalritec.ychmusic;

import android.os.AsyncTask;

public interface IBaseActivity {

    void showCustomToast(String content);

    void showCustomToast(int resId);

    void showShortToast(String content);

    void showLongToast(String content);

    void showShortToast(int resId);

    void showLongToast(int resId);

    void showLoadingDialog(String content);

    void dismissLoadingDialog();

    void putAsyncTask(AsyncTask asyncTask);
}
