/*
 * A modal dialog with a title, body text and one button, built only through its nested Builder
 * because both constructors are private. Builder setters write straight into the dialog's fields.
 * create() then inflates the layout, copies those values into the views, and applies the cancel
 * setting to both outside touches and the back key. Setters called after create() do not update
 * views that are already filled.
 */
package com.jalritec.ychmusic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

public class ConfirmDialog extends Dialog {

    private CharSequence title;
    private CharSequence content;
    private CharSequence btnText;
    private CustomDialogInterface btnSingleOnClickListener;
    /**
     * Read by onBackPressed. It defaults to true, and create() overwrites it with the builder's
     * setting.
     */
    private boolean cancelAbe = true;

    private ConfirmDialog(Context context) {
        super(context);
    }

    private ConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onBackPressed() {
        if (cancelAbe ) {
            super.onBackPressed();
        }
    }

    public static class Builder {
        /**
         * Kept in the builder until create(), which applies it both to setCanceledOnTouchOutside
         * and to the back-key flag.
         */
        private boolean cancelAble = true;
        private Context context;

        private ConfirmDialog dialog;

        public Builder(Context context) {
            this.context = context;
            // The dialog is built up front with the qq_dialog_style theme, so the setters can fill
            // its fields directly.
            dialog = new ConfirmDialog(context, R.style.qq_dialog_style);
        }

        public Builder setTitle(CharSequence title) {
            dialog.title = title;
            return this;
        }

        public Builder setContent(CharSequence content) {
            dialog.content = content;
            return this;
        }

        public Builder setSingleButton(CharSequence text,
                                       CustomDialogInterface onClickListenter) {
            dialog.btnText = text;
            dialog.btnSingleOnClickListener = onClickListenter;
            return this;
        }

        /**
         * Call this after all setters, because initView reads the fields only once.
         */
        public ConfirmDialog create() {
            initView();
            dialog.setCanceledOnTouchOutside(cancelAble);
            dialog.cancelAbe = cancelAble;

            return dialog;
        }

        public Builder setCancelAble(boolean value) {
            cancelAble = value;

            return this;
        }

        private void initView() {
            dialog.setContentView(R.layout.confirm_dialog);

            TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
            TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);
            Button btnSingle = (Button) dialog.findViewById(R.id.btnSingle);

            tvTitle.setText(dialog.title);
            tvContent.setText(dialog.content);
            btnSingle.setText(dialog.btnText);

            btnSingle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Action value 1 is MotionEvent.ACTION_UP, so the callback and dismiss run
                    // when the finger lifts. Returning false leaves the event to the button's
                    // normal touch handling.
                    if (v.getId() == R.id.btnSingle && 1 == event.getAction()) {
                        if (dialog.btnSingleOnClickListener != null)
                            dialog.btnSingleOnClickListener.onClick(v);

                        // The dialog is dismissed even when no listener was set.
                        dialog.dismiss();
                    }
                    return false;
                }
            });
        }
    }
}
