/*
 * Init result plus the three ad signals that ModController.trigger sends.
 */
package com.teltavel.controller.callback;

public interface OnInitCallBack {
    void onInitSuccess();

    void onInitFailed(String msg);

    void onShowRewarded();

    void onShowFullScreen();

    void onOtherAdShow();
}
