/*
 * Adds nothing to TextView; each constructor passes straight through, so it behaves like a
 * TextView built from code or XML.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The header's subtitle text.
 */
public class HandyTextView extends TextView {

    public HandyTextView(Context context) {
        super(context);
    }

    public HandyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HandyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
