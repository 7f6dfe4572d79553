/*
 * Callback contract for chat actions: accept, apply, place calls, send flowers and text messages.
 */
package com.jalritec.common;

import android.support.annotation.Nullable;

public interface OnChattingListener {

    void onAccept(int a);

    void onApply(int a);

    void onMakeCall(String number);

    void onSendFlower(int number,String content);

    void onSendTextMesage(String content, @Nullable int type);
}
