/*
 * Success, or failure with a message, reported by ModController.mod.
 */
package com.teltavel.controller.callback;

public interface OnModCallBack {
    void onSuccess();

    void onFailed(String msg);
}
