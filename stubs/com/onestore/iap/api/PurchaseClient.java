// Stand-in for ONE store IAP (PurchaseClient, API v5): a purchase flow ends user-cancelled unless a test set a purchase
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PurchaseClient {

    public interface ServiceConnectionListener {
        void onConnected();
        void onDisconnected();
        void onErrorNeedUpdateException();
    }

    /** Errors shared by the request listeners. */
    public interface ErrorListener {
        void onError(IapResult result);
        void onErrorRemoteException();
        void onErrorSecurityException();
        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface LoginFlowListener extends ErrorListener {
        void onSuccess();
    }

    private static final List<PurchaseData> owned = new ArrayList<>();
    private static PurchaseData nextPurchase;

    /** Tests only: the next purchase flow completes with this purchase, which the store then holds. */
    public static synchronized void setNextPurchase(PurchaseData purchase) {
        nextPurchase = purchase;
    }

    /** Tests only: a purchase the store already holds (not yet consumed). */
    public static synchronized void addOwnedPurchase(PurchaseData purchase) {
        owned.add(purchase);
    }

    public static synchronized List<PurchaseData> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    public static synchronized void reset() {
        owned.clear();
        nextPurchase = null;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;

    /**
     * Both arguments are ignored and no ONE store service is bound, whereas the real client binds
     * to the store app's service.
     */
    public PurchaseClient(Context context, String base64PublicKey) {
    }

    /**
     * Always reports onConnected one main-loop turn later and never onDisconnected or
     * onErrorNeedUpdateException, both of which the real client can report.
     */
    public void connect(final ServiceConnectionListener listener) {
        main.post(() -> {
            connected = true;
            listener.onConnected();
        });
    }

    public void terminate() {
        connected = false;
    }

    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
        main.post(() -> {
            if (connected) listener.onSuccess();
            else listener.onErrorRemoteException();
        });
    }

    /**
     * productType is only echoed back: every held purchase is returned whatever its type, whereas
     * the real query filters by product type.
     */
    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        final List<PurchaseData> list = getOwnedPurchases();
        main.post(() -> {
            if (connected) listener.onSuccess(list, productType);
            else listener.onErrorRemoteException();
        });
    }

    /**
     * No purchase screen appears, and activity, requestCode, productName, productType, gameUserId
     * and promotionApplicable are ignored.
     */
    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, final String productId,
                                        String productName, String productType, String devPayload, String gameUserId,
                                        boolean promotionApplicable, final PurchaseFlowListener listener) {
        final Runnable answer;
        synchronized (PurchaseClient.class) {
            boolean alreadyOwned = false;
            for (PurchaseData p : owned) {
                if (p.getProductId().equals(productId)) alreadyOwned = true;
            }
            if (!connected) {
                answer = listener::onErrorRemoteException;
            } else if (alreadyOwned) {
                answer = () -> listener.onError(IapResult.RESULT_ITEM_ALREADY_OWNED);
            } else if (nextPurchase == null) {
                answer = () -> listener.onError(IapResult.RESULT_USER_CANCELED);
            } else {
                final PurchaseData p = nextPurchase.withPayload(devPayload);
                nextPurchase = null;
                owned.add(p);
                answer = () -> listener.onSuccess(p);
            }
        }
        main.post(answer);
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        final boolean removed;
        synchronized (PurchaseClient.class) {
            PurchaseData found = null;
            for (PurchaseData p : owned) {
                if (p.getPurchaseId().equals(purchaseData.getPurchaseId())) found = p;
            }
            removed = connected && found != null && owned.remove(found);
        }
        main.post(() -> {
            if (removed) listener.onSuccess(purchaseData);
            else listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
        });
    }

    /** No ONE store account screen exists here: the login flow ends user-cancelled. */
    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, final LoginFlowListener listener) {
        main.post(() -> listener.onError(IapResult.RESULT_USER_CANCELED));
    }

    /** Results are delivered through the listeners, never through activity results. */
    public boolean handleLoginData(Intent data) {
        return false;
    }

    public boolean handlePurchaseData(Intent data) {
        return false;
    }
}
