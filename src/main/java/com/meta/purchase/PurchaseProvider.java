/*
 * Exposes a single SQLite orders table through content URIs under the authority
 * "<package>.purchaseprovider". onCreate fills the static authority, content URI and matcher and
 * opens the helper, and every other method relies on it having run. Code 1 means the whole table
 * and honours the caller's selection, while code 2 (orders/<digits>) replaces the selection with a
 * match on order_id from the last path segment. Writes notify observers on the URI, and query
 * registers its cursor for those notifications.
 */
package com.meta.purchase;

import pay.sdk.internal.LogUtil;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * 用于管理订单数据的ContentProvider
 * 提供插入、更新、删除及查询订单的接口，使用SQLite数据库进行数据持久化
 */
public class PurchaseProvider extends ContentProvider {
    /**
     * These statics are set by onCreate and shared with every caller in the process.
     */
    public static String authority;
    public SQLiteOpenHelper dbHelper;
    public static UriMatcher uriMatcher;
    public static Uri contentUri;

    /**
     * 删除符合条件的订单数据
     * @param uri 目标URI指向的数据项
     * @param selection SQL WHERE子句条件（可选）
     * @param selectionArgs WHERE条件中的参数值（可选）
     * @return 实际删除的数据行数
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int affected;
        // Code 2 ignores the caller's selection and deletes only the row whose order_id equals the
        // last path segment.
        switch (uriMatcher.match(uri)) {
            case 1:
                affected = db.delete(OrderDbHelper.TABLE_ORDERS, selection, selectionArgs);
                break;
            case 2:
                affected = db.delete(OrderDbHelper.TABLE_ORDERS, OrderDbHelper.COLUMN_ORDER_ID + "=?",
                        new String[] { uri.getLastPathSegment() });
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when zero rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return affected;
    }

    @Override
    public String getType(Uri uri) {
        LogUtil.log("getType:" + uri);
        switch (uriMatcher.match(uri)) {
            case 1:
                // For a package "com.example" this yields
                // "vnd.android.cursor.dir/vnd.com.example.purchaseprovider.orders"; code 2 uses
                // the item base type instead.
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + authority.concat(".").concat(OrderDbHelper.TABLE_ORDERS);
            case 2:
                return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + authority.concat(".").concat(OrderDbHelper.TABLE_ORDERS);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * 向数据库中插入一条新的订单记录
     * @param uri 目标URI指向的数据表
     * @param values 包含要插入的数据的ContentValues对象
     * @return 插入成功后返回新记录的Uri（包含新记录的ID），失败时返回null
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        LogUtil.log("insert:" + uri);
        // No URI matching happens here, so any URI inserts into the orders table and is used only
        // for logging.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert(OrderDbHelper.TABLE_ORDERS, null, values);
        // SQLiteDatabase.insert returns -1 on failure, for example when order_id already exists as
        // primary key, and the method then returns null.
        if (id > 0) {
            // The appended number is the row id returned by insert.
            Uri insertUri = ContentUris.withAppendedId(contentUri, id);
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        authority = getContext().getPackageName().concat(".purchaseprovider");
        contentUri = Uri.parse("content://" + authority + "/" + OrderDbHelper.TABLE_ORDERS);
        dbHelper = new OrderDbHelper(getContext());
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        LogUtil.log("CONTENT_URI=" + contentUri);
        uriMatcher.addURI(authority, OrderDbHelper.TABLE_ORDERS, 1);
        // "#" matches digits only, so single-order URIs reach only order ids made of digits.
        uriMatcher.addURI(authority, OrderDbHelper.TABLE_ORDERS + "/#", 2);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        LogUtil.log("query:" + uri);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case 1:
                cursor = db.query(OrderDbHelper.TABLE_ORDERS, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 2:
                cursor = db.query(OrderDbHelper.TABLE_ORDERS, projection, OrderDbHelper.COLUMN_ORDER_ID + "=?",
                        new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Lets the cursor's observers hear about notifyChange calls that the write methods send
        // for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * 更新已存在的订单数据
     * @param uri 要更新的数据项URI
     * @param values 要更新的字段和值
     * @param selection WHERE条件子句
     * @param selectionArgs WHERE条件参数
     * @return 更新的行数
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LogUtil.log("update:" + uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int affected;
        switch (uriMatcher.match(uri)) {
            case 1:
                affected = db.update(OrderDbHelper.TABLE_ORDERS, values, selection, selectionArgs);
                break;
            case 2:
                affected = db.update(OrderDbHelper.TABLE_ORDERS, values,
                        OrderDbHelper.COLUMN_ORDER_ID + "=?", new String[] { uri.getLastPathSegment() });
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // As with delete, notification is sent whatever the affected count.
        getContext().getContentResolver().notifyChange(uri, null);
        return affected;
    }

    /**
     * Creates and versions order.db with one orders table keyed by order_id, which holds
     * product_id and an integer status.
     */
    public static class OrderDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "order.db";
        private static final int DATABASE_VERSION = 1;

        public static final String TABLE_ORDERS = "orders";
        public static final String COLUMN_ORDER_ID = "order_id";
        public static final String COLUMN_PRODUCT_ID = "product_id";
        public static final String COLUMN_STATUS = "status";

        private static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_ORDERS + " (" +
                        COLUMN_ORDER_ID + " TEXT NOT NULL, " +
                        COLUMN_PRODUCT_ID + " TEXT NOT NULL, " +
                        COLUMN_STATUS + " INTEGER NOT NULL, " +
                        "PRIMARY KEY (" + COLUMN_ORDER_ID + ")" +
                        ");";

        private static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_ORDERS;

        public OrderDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
        }

        /**
         * Any version change drops the table and recreates it, so stored orders are lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            sqLiteDatabase.execSQL(SQL_DELETE_TABLE);
            sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
        }
    }
}
