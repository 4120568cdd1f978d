/*
 * Singleton that keeps the application context and the game's purchase callback, starts
 * PurchaseResponseService on init, reads paid but unconfirmed orders through PurchaseProvider's
 * content URI and hands single-order queries to the billing server. init must run first, since
 * getSuccessOrders returns null while the context is null, and onDestroy clears both fields again.
 */
package com.meta.purchase;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.meta.purchase.PurchaseProvider.OrderDbHelper;
import com.meta.purchase.bean.OrderInfo;
import com.meta.purchase.stub.BillingServer;

import java.util.ArrayList;
import java.util.List;

import pay.sdk.internal.OrderQueryCallback;

/**
 * Entry point of the purchase SDK: keeps the game's callback, starts the paid-order check and
 * asks the billing server about orders.
 */
public class PicklePaySDK {
    private static final PicklePaySDK INSTANCE = new PicklePaySDK();

    private Context context;
    private OnPurchaseCallBack callBack;

    private PicklePaySDK() {
    }

    public static PicklePaySDK getInstance() {
        return INSTANCE;
    }

    /**
     * @return content://&lt;package&gt;.purchaseprovider/orders, the table of PurchaseProvider
     */
    public static Uri ordersUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".purchaseprovider/" + OrderDbHelper.TABLE_ORDERS);
    }

    public void init(Context context, OnPurchaseCallBack callBack) {
        // The application context is kept rather than the one passed in, so the singleton holds no
        // reference to a shorter-lived context such as an activity.
        this.context = context.getApplicationContext();
        this.callBack = callBack;
        this.context.startService(new Intent(this.context, PurchaseResponseService.class));
    }

    public OnPurchaseCallBack getCallBack() {
        return callBack;
    }

    /**
     * @return the orders paid on the device that the billing server has not confirmed yet
     */
    public List<OrderInfo> getSuccessOrders() {
        // Before init or after onDestroy this is null, not an empty list.
        if (context == null) {
            return null;
        }
        List<OrderInfo> orders = new ArrayList<>();
        // The selection keeps only rows whose status equals STATUS_PAID, passed as a string
        // argument; try-with-resources closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(ordersUri(context), null,
                OrderDbHelper.COLUMN_STATUS + "=?", new String[] { String.valueOf(OrderInfo.STATUS_PAID) }, null)) {
            // A null cursor from the query simply yields an empty list.
            while (cursor != null && cursor.moveToNext()) {
                orders.add(new OrderInfo(
                        cursor.getString(cursor.getColumnIndexOrThrow(OrderDbHelper.COLUMN_ORDER_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(OrderDbHelper.COLUMN_PRODUCT_ID)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(OrderDbHelper.COLUMN_STATUS))));
            }
        }
        return orders;
    }

    public void queryOrder(String orderId, OrderQueryCallback callback) {
        // isPaid is called directly, so the answer reaches the callback synchronously on the
        // caller's thread; OrderQueryCallback then deletes a paid order and notifies the game.
        callback.onResult(BillingServer.getInstance().isPaid(orderId));
    }

    public void onDestroy() {
        context = null;
        callBack = null;
    }
}
