/*
 * Singleton front end that stores an app key, forwards module and ad-config requests to service
 * objects, and decides when configured ad placements fire. init with a callback records the key
 * and fetches the ad config asynchronously through AdConfigService. Once a non-empty list arrives,
 * it marks the controller initialized and reports success. trigger then looks up a placement by
 * name and uses per-placement click counters or last-show times to pick the rewarded, full-screen
 * or other-ad callback. Every request method throws NullPointerException if no key has been set.
 */
package com.teltavel.controller;

import android.text.TextUtils;

import com.teltavel.controller.bean.ModuleBean;
import com.teltavel.controller.callback.OnAdConfigCallBack;
import com.teltavel.controller.callback.OnInitCallBack;
import com.teltavel.controller.callback.OnModCallBack;
import com.teltavel.controller.callback.OnModuleCallBack;
import com.teltavel.controller.callback.OnModuleUploadCallBack;
import com.teltavel.controller.model.AdConfigService;
import com.teltavel.controller.model.ModuleService;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModController {

    private List<AdConfig.AdConfigListDTO> adConfigList;
    private static ModController instance;
    private OnInitCallBack initCallBack;
    private static String appKey;
    /**
     * Counters and timestamps live only in these in-memory maps, so they start empty again in a
     * new process.
     */
    private Map<String, Integer> clickCounts = new HashMap<>();
    private Map<String, Long> lastShowTimes = new HashMap<>();
    /**
     * Set only by onConfigLoaded after a non-empty config list arrives; until then trigger does
     * nothing.
     */
    private boolean initialized = false;

    private ModController() {
    }

    public static ModController getInstance() {
        if (instance == null) {
            instance = new ModController();
        }
        return instance;
    }

    private long getLastShowTime(String placeId) {
        if (lastShowTimes.containsKey(placeId)) {
            return lastShowTimes.get(placeId);
        }
        return 0;
    }

    private void setLastShowTime(String placeId, long time) {
        lastShowTimes.put(placeId, time);
    }

    /**
     * Returns the new count, which starts at 1 on the first click for a placement.
     */
    private int incrementClickCount(String placeId) {
        if (clickCounts.containsKey(placeId)) {
            int count = clickCounts.get(placeId) + 1;
            clickCounts.put(placeId, count);
            return count;
        } else {
            clickCounts.put(placeId, 1);
            return 1;
        }
    }

    /**
     * 获取广告配置
     *
     * @param callBack callback
     */
    public void getAdConfig(OnAdConfigCallBack callBack) {
        // TextUtils.isEmpty is true for both null and empty keys, so either means init was never
        // called.
        if (TextUtils.isEmpty(appKey)) {
            throw new NullPointerException("please init first!");
        }

        new AdConfigService().loadAdConfig(appKey, callBack);
    }

    /**
     * 查询模块信息-全部
     *
     * @param callBack callback
     */
    public void getModuleInfo(OnModuleCallBack callBack) {
        if (TextUtils.isEmpty(appKey)) {
            throw new NullPointerException("please init first!");
        }
        // Passes -1 as the numeric filter and no author, while getUserModuleInfo passes 2 and
        // getModuleInfoByAuthor passes a name.
        new ModuleService().queryModules(appKey, -1, null, callBack);
    }

    private void onConfigLoaded(boolean success, AdConfig adConfig) {
        if (success) {
            // Any exception while reading the list, such as a null adConfig or a null list, is
            // swallowed and leads to the config-failure message.
            try {
                adConfigList = adConfig.getAd_config_list();
                // An empty list is treated as a failure, so initialized stays false.
                if (adConfigList.size() > 0) {
                    initialized = true;
                    initCallBack.onInitSuccess();
                    return;
                }
            } catch (Throwable e) {
            }
            initCallBack.onInitFailed("获取配置失败");
        } else {
            initCallBack.onInitFailed("网络错误");
        }
    }

    /**
     * 查询模块信息-按模块作者
     *
     * @param callBack   callback
     * @param authorName 按模块作者
     */
    public void getModuleInfoByAuthor(String authorName, OnModuleCallBack callBack) {
        if (TextUtils.isEmpty(appKey)) {
            throw new NullPointerException("please init first!");
        }
        new ModuleService().queryModules(appKey, -1, authorName, callBack);
    }


    /**
     * 查询模块信息-我的模块
     *
     * @param callBack callback
     */
    public void getUserModuleInfo(OnModuleCallBack callBack) {
        if (TextUtils.isEmpty(appKey)) {
            throw new NullPointerException("please init first!");
        }

        new ModuleService().queryModules(appKey, 2, null, callBack);
    }

    /**
     * 初始化
     */
    public void init(String appKey) {
        ModController.appKey = appKey;
    }

    /**
     * 初始化
     *
     * @param appKey appkey
     */
    public void init(String appKey, OnInitCallBack initCallBack) {
        // The key is stored first because getAdConfig checks it. The callback is stored before the
        // fetch because onConfigLoaded calls it when the result arrives.
        init(appKey);
        this.initCallBack = initCallBack;
        getAdConfig((isSuccess, adConfig) -> {
            onConfigLoaded(isSuccess, adConfig);
        });
    }

    /**
     * 修改、删除（逻辑删除）
     *
     * @param moduleInfo 模块信息
     * @param callBack   callback
     */
    public void mod(ModuleBean moduleInfo, OnModCallBack callBack) {
        if (TextUtils.isEmpty(appKey)) {
            throw new NullPointerException("please init first!");
        }
        // The delete flag is forced to true before sending, so every call submits a logical delete
        // whatever the caller set.
        moduleInfo.setDelete(true);
        new ModuleService().modifyModule(appKey, moduleInfo, callBack);
    }

    /**
     * 按广告位配置（点击次数、间隔或直接）触发对应的广告回调
     */
    public void trigger(String placeId) {
        if (!initialized) {
            return;
        }
        AdConfig.AdConfigListDTO config = null;
        // The first placement whose name equals placeId wins. A null placeId throws here, because
        // the list is non-empty once initialized.
        for (AdConfig.AdConfigListDTO c : adConfigList) {
            if (placeId.equals(c.getAd_config_name())) {
                config = c;
                break;
            }
        }
        if (config == null) {
            return;
        }

        int adTag = config.getAd_config_tag();
        int value = config.getAd_config_value();
        int adType = config.getAd_config_type();

        if (adTag == Constants.ADTag.TAG_CLICK_TIMES) {
            int clickCount = incrementClickCount(placeId);
            // Fires on every value-th click. With value 3, clicks 1 and 2 return early, and clicks
            // 3, 6, 9 and so on fire. A value of 0 throws ArithmeticException.
            if (clickCount % value != 0) {
                return;
            }
            if (adType == Constants.ADType.TYPE_REWARDED) {
                initCallBack.onShowRewarded();
                return;
            } else if (adType == Constants.ADType.TYPE_FULLSCREEN) {
                initCallBack.onShowFullScreen();
                return;
            }
        } else if (adTag == Constants.ADTag.TAG_CLICK_DELAY) {
            // value is in seconds. With 30, the first call passes because the last-show time
            // starts at 0. Later calls pass only when more than 30000 ms have elapsed since the
            // last call that passed.
            if (!isIntervalElapsed(placeId, value * 1000)) {
                return;
            }
            if (adType == Constants.ADType.TYPE_REWARDED) {
                initCallBack.onShowRewarded();
                return;
            } else if (adType == Constants.ADType.TYPE_FULLSCREEN) {
                initCallBack.onShowFullScreen();
                return;
            }
        } else {
            if (adType == Constants.ADType.TYPE_REWARDED) {
                initCallBack.onShowRewarded();
                return;
            } else if (adType == Constants.ADType.TYPE_FULLSCREEN) {
                initCallBack.onShowFullScreen();
                return;
            }
        }

        // Reached in any tag branch when the type is neither rewarded nor full-screen, including
        // after a click-count or interval check has passed.
        initCallBack.onOtherAdShow();
    }

    private boolean isIntervalElapsed(String placeId, long intervalMillis) {
        long currentTime = System.currentTimeMillis();
        long lastShowTime = getLastShowTime(placeId);

        // The time is stored only when the gap is strictly larger than the interval, so blocked
        // calls do not push the next allowed time further back.
        if (currentTime - lastShowTime > intervalMillis) {
            setLastShowTime(placeId, currentTime);
            return true;
        }
        return false;
    }

    /**
     * 上传模块文档
     *
     * @param moduleInfo 模块信息
     * @param file       模块包（文件）
     * @param callBack   callback
     */
    public void uploadModule(String gameId, String moduleInfo, File file, OnModuleUploadCallBack callBack) {
        if (TextUtils.isEmpty(appKey)) {
            throw new NullPointerException("please init first!");
        }
        // The description string and file are handed to the service as given, with no checks here.
        new ModuleService().uploadModule(appKey, gameId, moduleInfo, file, callBack);
    }
}
