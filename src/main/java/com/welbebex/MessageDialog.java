/*
 * Builds and shows a non-cancelable AlertDialog whose two buttons report 1 or 0 to the callback;
 * back presses and outside touches do not close it.
 */
package com.welbebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A confirm/cancel question. The callback gets 1 on confirm and 0 on cancel.
 */
public class MessageDialog {

    public interface MessageCallback {
        void onResult(int result);
    }

    /**
     * Must be called on the UI thread with a live activity, because show() attaches a window to
     * it; returns at once without waiting for the answer.
     */
    public void showMessageDialog(String msg, final MessageCallback callback, Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(1);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(0);
                    }
                })
                .show();
    }
}
