package com.teltavel.controller.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltavel.controller.bean.ModuleBean;
import com.teltavel.controller.callback.OnModCallBack;
import com.teltavel.controller.callback.OnModuleCallBack;
import com.teltavel.controller.callback.OnModuleUploadCallBack;

import java.io.File;
import java.util.List;

/**
 * Module requests to the mod admin server; every callback runs on the main looper.
 */
public class ModuleService {
    private final Gson gson = new Gson();

    /**
     * @param type   a module state to keep, -1 for all, 2 for the user's own
     * @param author the author to keep, null for any
     */
    public void queryModules(String appKey, int type, String author, OnModuleCallBack callBack) {
        String url = ModServerCall.url("module/list", "appKey", appKey, "type", String.valueOf(type), "author", author);
        ModServerCall.send(url, null, null, (body, error) -> {
            List<ModuleBean> modules = null;
            if (error == null) {
                try {
                    modules = gson.fromJson(body, new TypeToken<List<ModuleBean>>() {
                    }.getType());
                } catch (RuntimeException e) {
                    error = e;
                }
            }
            if (error != null) {
                callBack.onError(error);
            } else {
                callBack.onResult(modules);
            }
        });
    }

    /**
     * Sends the whole bean, its delete flag included.
     */
    public void modifyModule(String appKey, ModuleBean moduleBean, OnModCallBack callBack) {
        ModServerCall.send(ModServerCall.url("module/modify", "appKey", appKey), gson.toJson(moduleBean), null, (body, error) -> {
            if (error != null) {
                callBack.onFailed(error.getMessage());
            } else {
                callBack.onSuccess();
            }
        });
    }

    /**
     * @param moduleInfo the JSON of an UploadDataBean
     */
    public void uploadModule(String appKey, String gameId, String moduleInfo, File file, OnModuleUploadCallBack callBack) {
        String url = ModServerCall.url("module/upload", "appKey", appKey, "gameId", gameId,
                "fileName", file.getName(), "info", moduleInfo);
        ModServerCall.send(url, null, file, (body, error) -> {
            if (error != null) {
                callBack.onFailed(error.getMessage());
            } else {
                callBack.onSuccess();
            }
        });
    }
}
