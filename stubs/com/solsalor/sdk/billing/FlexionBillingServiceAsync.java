// Stand-in for the solsalor billing service (FlexionBillingServiceAsync): answers from the items a run or test registered; a purchase ends user-cancelled unless a test set one
package com.solsalor.sdk.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlexionBillingServiceAsync {

    private static final Map<String, Item> items = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static Purchase nextPurchase;

    /** Registers an item the service knows. */
    public static synchronized void registerItem(Item item) {
        items.put(item.getId(), item);
    }

    /** Tests only: the next purchase flow completes with this purchase, which the service then holds. */
    public static synchronized void setNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    /** Tests only: a purchase the service already holds (not yet consumed). */
    public static synchronized void addOwnedPurchase(Purchase purchase) {
        owned.put(purchase.getToken(), purchase);
    }

    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(owned.values());
    }

    public static synchronized void reset() {
        items.clear();
        owned.clear();
        nextPurchase = null;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean disposed;

    public FlexionBillingServiceAsync(Activity activity) {
    }

    public void dispose() {
        disposed = true;
    }

    private boolean gone(final ErrorSink sink) {
        if (disposed) {
            main.post(() -> sink.onError(new BillingError(BillingError.ResponseType.SERVICE_DISCONNECTED, "service disposed")));
        }
        return disposed;
    }

    private interface ErrorSink {
        void onError(BillingError error);
    }

    public void isBillingSupported(final ItemType itemType, final OnQueryBillingSupportedCallback callback) {
        if (gone(callback::onError)) return;
        main.post(() -> callback.onSuccess(itemType));
    }

    public void getItemDetails(final ItemType itemType, List<String> itemIds, final OnQueryItemDetailsFinishedCallback callback) {
        if (gone(callback::onError)) return;
        final Map<String, Item> found = new LinkedHashMap<>();
        synchronized (FlexionBillingServiceAsync.class) {
            for (String id : itemIds) {
                Item item = items.get(id);
                if (item != null && item.getType() == itemType) found.put(id, item);
            }
        }
        main.post(() -> callback.onSuccess(itemType, found));
    }

    public void getPurchases(final ItemType itemType, List<String> itemIds, final OnQueryGetPurchasesFinishedCallback callback) {
        if (gone(callback::onError)) return;
        final Map<String, Purchase> found = new LinkedHashMap<>();
        synchronized (FlexionBillingServiceAsync.class) {
            for (Purchase p : owned.values()) {
                if (p.getItemType() == itemType && (itemIds == null || itemIds.contains(p.getItemId()))) {
                    found.put(p.getItemId(), p);
                }
            }
        }
        main.post(() -> callback.onSuccess(itemType, found));
    }

    public void launchPurchaseFlow(Activity activity, String itemId, ItemType itemType, String developerPayload,
                                   final OnPurchaseFinishedCallback callback) {
        if (gone(callback::onError)) return;
        final Runnable answer;
        synchronized (FlexionBillingServiceAsync.class) {
            boolean alreadyOwned = false;
            for (Purchase p : owned.values()) {
                if (p.getItemId().equals(itemId)) alreadyOwned = true;
            }
            if (!items.containsKey(itemId)) {
                answer = () -> callback.onError(new BillingError(BillingError.ResponseType.ITEM_UNAVAILABLE, itemId));
            } else if (alreadyOwned) {
                answer = () -> callback.onError(new BillingError(BillingError.ResponseType.ITEM_ALREADY_OWNED, itemId));
            } else if (nextPurchase == null) {
                answer = callback::onUserCanceled;
            } else {
                final Purchase p = nextPurchase.withPayload(developerPayload);
                nextPurchase = null;
                owned.put(p.getToken(), p);
                answer = p.getState() == PurchaseState.PENDING ? () -> callback.onPending(p) : () -> callback.onSuccess(p);
            }
        }
        main.post(answer);
    }

    public void consumePurchase(String token, final OnConsumeFinishedCallback callback) {
        if (gone(callback::onError)) return;
        final boolean removed;
        synchronized (FlexionBillingServiceAsync.class) {
            removed = owned.remove(token) != null;
        }
        main.post(() -> {
            if (removed) callback.onSuccess();
            else callback.onError(new BillingError(BillingError.ResponseType.ITEM_NOT_OWNED, token));
        });
    }
}
