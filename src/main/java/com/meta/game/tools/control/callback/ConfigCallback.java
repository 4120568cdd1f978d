package com.meta.game.tools.control.callback;

import com.meta.game.tools.control.model.ConfigResponse;

public interface ConfigCallback {

    /**
     * dispatch请求成功
     *
     * @param configResponse 返回的配置
     */
    void onSuccess(ConfigResponse configResponse);

    /**
     * dispatch请求失败
     *
     * @param failureMsg 失败的reason
     */
    void onFailure(String failureMsg);
}
