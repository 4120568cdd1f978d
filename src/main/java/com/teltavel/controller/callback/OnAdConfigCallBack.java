package com.teltavel.controller.callback;

import com.teltavel.controller.AdConfig;

/**
 * Result of loading the ad config: the success flag, and the config (null on failure).
 */
public interface OnAdConfigCallBack {
    void onResult(boolean isSuccess, AdConfig adConfig);
}
