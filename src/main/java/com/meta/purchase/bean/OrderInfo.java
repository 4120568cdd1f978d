package com.meta.purchase.bean;

/**
 * One order as PurchaseProvider stores it.
 */
public class OrderInfo {
    /**
     * Status of an order that was paid on the device and still waits for the billing server.
     */
    public static final int STATUS_PAID = 1;

    private final String orderId;
    private final String productId;
    private final int status;

    public OrderInfo(String orderId, String productId, int status) {
        this.orderId = orderId;
        this.productId = productId;
        this.status = status;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public int getStatus() {
        return status;
    }
}
