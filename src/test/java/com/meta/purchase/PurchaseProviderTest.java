/*
 * Exercises the orders content provider through the application's ContentResolver, covering
 * insert, query, update, MIME type and delete for both the table URI and a single-order URI.
 * order() builds the column values and is shared with PurchaseResponseServiceTest.
 */
package com.meta.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.meta.purchase.PurchaseProvider.OrderDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri orders = Uri.parse("content://com.meta.game.sdk.purchaseprovider/orders");

    /**
     * Package-private and static so the service test can insert orders the same way.
     */
    static ContentValues order(String orderId, String productId, int status) {
        ContentValues values = new ContentValues();
        values.put(OrderDbHelper.COLUMN_ORDER_ID, orderId);
        values.put(OrderDbHelper.COLUMN_PRODUCT_ID, productId);
        values.put(OrderDbHelper.COLUMN_STATUS, status);
        return values;
    }

    /**
     * try-with-resources closes the cursor after counting.
     */
    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void ordersAreInsertedQueriedUpdatedAndDeleted() {
        assertNotNull(resolver.insert(orders, order("1001", "coins_100", 0)));
        assertNotNull(resolver.insert(orders, order("1002", "coins_500", 0)));
        // A second insert with order id 1001 returns null and adds no row, so the count stays at
        // 2.
        assertNull(resolver.insert(orders, order("1001", "coins_100", 0)));
        assertEquals(2, count(orders));

        // Appending the order id addresses one row; update, query, getType and delete all treat it
        // as an item URI.
        Uri item = Uri.withAppendedPath(orders, "1002");
        // Changes status from 0 to 1 for order 1002 only; one row is affected.
        assertEquals(1, resolver.update(item, order("1002", "coins_500", 1), null, null));
        try (Cursor cursor = resolver.query(item, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(OrderDbHelper.COLUMN_STATUS)));
        }

        assertEquals("vnd.android.cursor.dir/vnd.com.meta.game.sdk.purchaseprovider.orders", resolver.getType(orders));
        assertEquals("vnd.android.cursor.item/vnd.com.meta.game.sdk.purchaseprovider.orders", resolver.getType(item));

        assertEquals(1, resolver.delete(item, null, null));
        assertEquals(0, count(item));
        // Deleting through the table URI removes the remaining order 1001, one row.
        assertEquals(1, resolver.delete(orders, null, null));
        assertEquals(0, count(orders));
    }
}
