/*
 * Success, or failure with a message, reported by ModController.uploadModule.
 */
package com.teltavel.controller.callback;

public interface OnModuleUploadCallBack {
    void onSuccess();

    void onFailed(String msg);
}
