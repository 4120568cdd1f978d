/*
 * Receives a purchase result and a server result, each with its order.
 */
package com.meta.purchase;

import com.meta.purchase.bean.OrderInfo;

public interface OnPurchaseCallBack {
    void onResult(boolean result, OrderInfo orderInfo);
    void onServerResult(boolean result, OrderInfo orderInfo);
}
