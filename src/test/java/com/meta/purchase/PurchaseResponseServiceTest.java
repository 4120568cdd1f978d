/*
 * Checks that PicklePaySDK.init starts PurchaseResponseService and that the service polls
 * BillingServer for orders stored with paid status. Time is driven only by idling the main looper.
 * The first check comes at 10 s and reports false for the paid order. After a billing stub that
 * answers paid is installed, the next check within 5 s reports true and one row leaves the table.
 * Destroying the service ends the polling.
 */
package com.meta.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.meta.purchase.bean.OrderInfo;
import com.meta.purchase.stub.BillingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseResponseServiceTest {
    /**
     * Results are kept as "result:orderId" strings in arrival order.
     */
    private final List<String> serverResults = new ArrayList<>();

    /** Test-only billing answer: every order paid. */
    private static class PaidBillingServer extends BillingServer {
        /**
         * Replaces the static instance that BillingServer hands out, so the service sees this
         * stub.
         */
        static void install(BillingServer server) {
            instance = server;
        }

        @Override
        public boolean isPaid(String orderId) {
            return true;
        }
    }

    @After
    public void restoreBilling() {
        // Puts a plain BillingServer back so later tests do not get answers that every order is
        // paid.
        PaidBillingServer.install(new BillingServer());
    }

    @Test
    public void paidOrdersAreCheckedWithTheBillingServer() {
        Application app = RuntimeEnvironment.getApplication();
        Uri orders = Uri.parse("content://com.meta.game.sdk.purchaseprovider/orders");
        app.getContentResolver().insert(orders, PurchaseProviderTest.order("2001", "gems_10", OrderInfo.STATUS_PAID));
        // Status 0 is not paid, so order 2002 never reaches onServerResult.
        app.getContentResolver().insert(orders, PurchaseProviderTest.order("2002", "gems_50", 0));

        PicklePaySDK.getInstance().init(app, new OnPurchaseCallBack() {
            @Override
            public void onResult(boolean result, OrderInfo orderInfo) {
            }

            @Override
            public void onServerResult(boolean result, OrderInfo orderInfo) {
                serverResults.add(result + ":" + orderInfo.getOrderId());
            }
        });
        // Robolectric only records the startService intent, so the test builds and creates the
        // service from that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PurchaseResponseService.class.getName(), started.getComponent().getClassName());
        ServiceController<PurchaseResponseService> service = Robolectric.buildService(PurchaseResponseService.class, started).create();

        // 9900 ms is just short of the first check, and 100 ms more reaches 10 s exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertTrue(serverResults.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only the paid-status order is checked, and the default billing server says it is not
        // paid.
        assertEquals(List.of("false:2001"), serverResults);

        PaidBillingServer.install(new PaidBillingServer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Within 5 s the service asks again; this time the answer is paid.
        assertEquals(List.of("false:2001", "true:2001"), serverResults);
        try (Cursor cursor = app.getContentResolver().query(orders, null, null, null, null)) {
            // One of the two orders is gone once the paid result comes in.
            assertEquals(1, cursor.getCount());
        }

        service.destroy();
        // Ten more seconds with the service destroyed add no results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, serverResults.size());
    }
}
