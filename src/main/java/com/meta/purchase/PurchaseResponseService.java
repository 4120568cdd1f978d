/*
 * Runs a repeating background check of orders that have been paid. onCreate builds a Handler and
 * runs the first check after 10 seconds. Each check fetches the successful orders from the SDK
 * singleton and queries every one of them, passing an OrderQueryCallback that holds the service
 * and that order. It then posts a QueryOrdersTask 5 seconds later. onDestroy clears every pending
 * post and shuts the SDK down.
 */
package com.meta.purchase;

import pay.sdk.internal.LogUtil;
import pay.sdk.internal.OrderQueryCallback;
import pay.sdk.internal.QueryOrdersTask;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.meta.purchase.bean.OrderInfo;

import java.util.List;

/**
 * 用于处理应用内购买响应的Android Service
 * 该服务创建后延迟10秒开始查询成功订单，之后每次查询完5秒后再次调度
 */
public class PurchaseResponseService extends Service {
    public static final int DEFAULT_CODE = 0;
    public Handler handler;

    /**
     * 查询已成功的订单信息，并在5秒后再次调度查询
     */
    public void queryPaidOrders() {
        try {
            List<OrderInfo> list = PicklePaySDK.getInstance().getSuccessOrders();
            if (list != null) {
                for (OrderInfo orderInfo : list) {
                    // Each order gets its own callback carrying that OrderInfo, so results can be
                    // matched to the order that was queried.
                    PicklePaySDK.getInstance().queryOrder(orderInfo.getOrderId(), new OrderQueryCallback(this, orderInfo));
                }
            }
        } catch (Throwable e) {
            // Any error is logged and swallowed, so the next check below is still posted.
            LogUtil.logError(e);
        }
        handler.postDelayed(new QueryOrdersTask(this), 5000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, so it posts to the thread the service runs on.
        handler = new Handler();
        handler.postDelayed(() -> {
            queryPaidOrders();
        }, 10000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // A null token removes every pending callback and message, which ends the repeating
            // cycle.
            handler.removeCallbacksAndMessages(null);
        }
        PicklePaySDK.getInstance().onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed, which starts the polling
        // again through onCreate.
        return Service.START_STICKY;
    }
}
