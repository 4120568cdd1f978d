/*
 * Static entry points that other code calls into the tools layer. getConfig passes a request and
 * callback straight to ConfigFetchDispatcher. The environment and host checks first call
 * HostAppInspector.findHostPackage and ignore its return value, then read EnvironmentResolver,
 * hasHostApp or the MetaAppRuntime session.
 */
package com.meta.game.tools;

import android.content.Context;

import com.meta.game.tools.control.callback.ConfigCallback;
import com.meta.game.tools.control.model.ConfigRequest;
import com.meta.game.tools.mix.dispatch.ConfigFetchDispatcher;
import com.meta.game.tools.mix.env.EnvironmentResolver;
import com.meta.game.tools.mix.host.HostAppInspector;
import com.meta.game.tools.mix.host.MetaAppRuntime;

/**
 * Meta工具类集合
 */
public final class MetaGameTools {

    /**
     * dispatcher请求
     * @param configRequest 请求参数
     * @param configCallback 回调
     */
    public static void getConfig(ConfigRequest configRequest,
                                 ConfigCallback configCallback) {
        ConfigFetchDispatcher.dispatch(configRequest,configCallback);
    }

    /**
     * 获取当前环境
     * @param context
     * @return int
     */
    public static int getCurrentEnvironment(Context context) {
        HostAppInspector.findHostPackage(context);

        String environment = EnvironmentResolver.readEnvironment(context);
        // The environment string maps to a code: "pre" gives 1, "test" gives 0, and any other
        // value, including null, gives 2. The literals are on the left, so a null environment
        // cannot throw here.
        if ("pre".equals(environment)) {
            return 1;
        }
        return "test".equals(environment) ? 0 : 2;
    }


    public static String getHostAppPackage(Context context){
       return HostAppInspector.findHostPackage(context);
    }

    /**
     * 判断是否在Meta的应用环境中
     * @param context 上下文
     * @return true or false
     */
    public static boolean isRunInMetaApp(Context context){
        HostAppInspector.findHostPackage(context);
        // Both conditions must hold: a host app is detected and the runtime singleton already has
        // a non-null session. Without a host app, the session is never looked at.
        if (!HostAppInspector.hasHostApp()) {
            // 未检测到宿主应用
            return false;
        }

        // 判断MetaApp的运行时环境session是否获取到了
        if (MetaAppRuntime.getInstance().getSession() != null) {
            return true;
        }
        return false;
    }

}
