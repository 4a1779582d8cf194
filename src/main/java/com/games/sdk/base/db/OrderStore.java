package com.games.sdk.base.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.android.billingclient.api.Purchase;
import com.games.sdk.base.utils.DbHelper;

/**
 * Google Play orders bought but not yet consumed, kept in the SDK's database so that a purchase
 * verified with the server is not lost before it is consumed.
 */
public class OrderStore {

    public static final String TABLE = "google_orders";

    private static volatile boolean tableReady;

    private static SQLiteDatabase db() {
        SQLiteDatabase db = DbHelper.getDatabase();
        if (db != null && !tableReady) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (order_id TEXT PRIMARY KEY, sku TEXT,"
                    + " purchase_token TEXT, payload TEXT, purchase_state INTEGER, created_at INTEGER)");
            tableReady = true;
        }
        return db;
    }

    private static ContentValues values(Purchase purchase) {
        ContentValues cv = new ContentValues();
        cv.put("order_id", purchase.getOrderId());
        cv.put("sku", purchase.getSku());
        cv.put("purchase_token", purchase.getPurchaseToken());
        cv.put("payload", purchase.getDeveloperPayload());
        cv.put("purchase_state", purchase.getPurchaseState());
        cv.put("created_at", System.currentTimeMillis());
        return cv;
    }

    /** Stores (or replaces) the order; true when it was written. */
    public static boolean saveOrder(Purchase purchase) {
        SQLiteDatabase db = db();
        if (db == null || purchase == null) {
            return false;
        }
        try {
            return db.replace(TABLE, null, values(purchase)) != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /** A second try after saveOrder failed: a plain insert; the row id, or -1. */
    public static long saveOrderFallback(Purchase purchase) {
        SQLiteDatabase db = db();
        if (db == null || purchase == null) {
            return -1;
        }
        try {
            return db.insertWithOnConflict(TABLE, null, values(purchase), SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Forgets a consumed order; the number of rows removed. */
    public static int deleteByOrderId(String orderId) {
        SQLiteDatabase db = db();
        if (db == null || orderId == null) {
            return 0;
        }
        return db.delete(TABLE, "order_id = ?", new String[]{orderId});
    }
}
