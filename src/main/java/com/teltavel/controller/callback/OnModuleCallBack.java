/*
 * Delivers the ModuleBean list from a module query, or the error that occurred.
 */
package com.teltavel.controller.callback;

import com.teltavel.controller.bean.ModuleBean;

import java.util.List;

public interface OnModuleCallBack {
    void onResult(List<ModuleBean> moduleBeans);

    void onError(Throwable error);
}
