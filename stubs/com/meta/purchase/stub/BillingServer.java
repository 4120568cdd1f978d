package com.meta.purchase.stub;

/**
 * STAND-IN for the billing server, which cannot be had here. It answers every order unpaid.
 */
public class BillingServer {
    protected static BillingServer instance = new BillingServer();

    public static BillingServer getInstance() {
        return instance;
    }

    public boolean isPaid(String orderId) {
        return false;
    }
}
