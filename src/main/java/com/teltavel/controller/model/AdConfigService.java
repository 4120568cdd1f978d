package com.teltavel.controller.model;

import com.google.gson.Gson;
import com.teltavel.controller.AdConfig;
import com.teltavel.controller.callback.OnAdConfigCallBack;

/**
 * Loads an app key's ad config from the mod admin server.
 */
public class AdConfigService {

    /**
     * Reports (true, config) on the main looper, or (false, null) when the request fails.
     */
    public void loadAdConfig(String appKey, OnAdConfigCallBack callBack) {
        ModServerCall.send(ModServerCall.url("adConfig", "appKey", appKey), null, null, (body, error) -> {
            AdConfig adConfig = null;
            if (error == null) {
                try {
                    adConfig = new Gson().fromJson(body, AdConfig.class);
                } catch (RuntimeException e) {
                    error = e;
                }
            }
            callBack.onResult(error == null, adConfig);
        });
    }
}
