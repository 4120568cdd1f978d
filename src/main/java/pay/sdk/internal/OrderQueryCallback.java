package pay.sdk.internal;

import com.meta.purchase.OnPurchaseCallBack;
import com.meta.purchase.PicklePaySDK;
import com.meta.purchase.PurchaseProvider;
import com.meta.purchase.PurchaseResponseService;
import com.meta.purchase.bean.OrderInfo;

/**
 * Takes the billing server's answer for one order: a paid order leaves the provider, an unpaid
 * one stays for the next pass. Either way the game hears the answer.
 */
public class OrderQueryCallback {
    private final PurchaseResponseService service;
    private final OrderInfo order;

    public OrderQueryCallback(PurchaseResponseService service, OrderInfo order) {
        this.service = service;
        this.order = order;
    }

    public void onResult(boolean paid) {
        LogUtil.log("order " + order.getOrderId() + " paid on server: " + paid);
        if (paid) {
            service.getContentResolver().delete(PicklePaySDK.ordersUri(service),
                    PurchaseProvider.OrderDbHelper.COLUMN_ORDER_ID + "=?", new String[] { order.getOrderId() });
        }
        OnPurchaseCallBack callBack = PicklePaySDK.getInstance().getCallBack();
        if (callBack != null) {
            callBack.onServerResult(paid, order);
        }
    }
}
