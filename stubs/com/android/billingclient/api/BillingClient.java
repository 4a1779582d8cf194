// Stand-in for Google Play Billing (com.android.billingclient.api.BillingClient): answers from the products a run or test registered; a purchase flow ends USER_CANCELED unless a test set a purchase
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    // ---- store state: set by the run or test ----

    static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    static final List<Purchase> consumed = new ArrayList<>();
    private static Purchase nextPurchase;

    /** Registers a product the store knows (productType "inapp" or "subs"). */
    public static synchronized void registerProduct(String productId, String productType, String title,
                                                    String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
        products.put(productId, new ProductDetails(productId, productType, title, formattedPrice, priceAmountMicros, priceCurrencyCode));
    }

    /** Tests only: the next purchase flow completes with this purchase, which the store then holds. */
    public static synchronized void setNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    /** Tests only: a purchase the store already holds (not yet consumed). */
    public static synchronized void addOwnedPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    /** The purchases consumed so far (each keeps whether it was acknowledged). */
    public static synchronized List<Purchase> getConsumedPurchases() {
        return new ArrayList<>(consumed);
    }

    public static synchronized void reset() {
        products.clear();
        owned.clear();
        consumed.clear();
        nextPurchase = null;
    }

    // ---- client ----

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        /**
         * Does nothing here; the Play Billing library's build refuses a client without this call,
         * which this stub's build doesn't check.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private BillingResult notReady() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not ready");
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds, reporting OK on the main looper, unlike the library, which binds to the
     * Play Store service and can report a failure.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    private static String typeOf(String productId) {
        ProductDetails details = products.get(productId);
        return details == null ? ProductType.INAPP : details.getProductType();
    }

    private static List<Purchase> ownedOfType(String type) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : owned) {
            if (type.equals(typeOf(p.getSku()))) {
                list.add(p);
            }
        }
        return list;
    }

    /** Billing 2.x/3.x synchronous query. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(notReady(), null);
        }
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), ownedOfType(skuType));
        }
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final BillingResult res;
        final List<Purchase> list;
        synchronized (BillingClient.class) {
            res = ready ? result(BillingResponseCode.OK, "") : notReady();
            list = ready ? ownedOfType(params.getProductType()) : new ArrayList<Purchase>();
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(res, list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final BillingResult res = ready ? result(BillingResponseCode.OK, "") : notReady();
        final List<SkuDetails> list = new ArrayList<>();
        if (ready) {
            synchronized (BillingClient.class) {
                for (String sku : params.getSkusList()) {
                    ProductDetails details = products.get(sku);
                    if (details != null && details.getProductType().equals(params.getSkuType())) {
                        list.add(new SkuDetails(details));
                    }
                }
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(res, list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final BillingResult res = ready ? result(BillingResponseCode.OK, "") : notReady();
        final List<ProductDetails> list = new ArrayList<>();
        if (ready) {
            synchronized (BillingClient.class) {
                for (QueryProductDetailsParams.Product product : params.getProductList()) {
                    ProductDetails details = products.get(product.getProductId());
                    if (details != null && details.getProductType().equals(product.getProductType())) {
                        list.add(details);
                    }
                }
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(res, list));
    }

    /**
     * Starts a purchase of the product in the params. The outcome goes to the PurchasesUpdatedListener:
     * USER_CANCELED unless a test set the next purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return notReady();
        }
        String productId = params.getProductId();
        final BillingResult outcome;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            if (productId == null || !products.containsKey(productId)) {
                return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase");
            }
            boolean alreadyOwned = false;
            for (Purchase p : owned) {
                if (p.getProducts().contains(productId)) {
                    alreadyOwned = true;
                }
            }
            if (alreadyOwned) {
                outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
                purchases = null;
            } else if (nextPurchase == null) {
                outcome = result(BillingResponseCode.USER_CANCELED, "User canceled");
                purchases = null;
            } else {
                Purchase p = nextPurchase.withAccountIdentifiers(params.getObfuscatedAccountId(), params.getObfuscatedProfileId());
                nextPurchase = null;
                owned.add(p);
                outcome = result(BillingResponseCode.OK, "");
                purchases = new ArrayList<>();
                purchases.add(p);
            }
        }
        main.post(() -> listener.onPurchasesUpdated(outcome, purchases));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult res;
        synchronized (BillingClient.class) {
            Purchase p = ready ? find(params.getPurchaseToken()) : null;
            if (!ready) {
                res = notReady();
            } else if (p == null) {
                res = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
            } else {
                // as in Billing 2.x, the payload given with the acknowledgement stays with the purchase
                p.acknowledged = true;
                Purchase acked = p.withDeveloperPayload(params.getDeveloperPayload());
                owned.set(owned.indexOf(p), acked);
                res = result(BillingResponseCode.OK, "");
            }
        }
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(res));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final BillingResult res;
        synchronized (BillingClient.class) {
            Purchase p = ready ? find(params.getPurchaseToken()) : null;
            if (!ready) {
                res = notReady();
            } else if (p == null) {
                res = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
            } else {
                owned.remove(p);
                consumed.add(p);
                res = result(BillingResponseCode.OK, "");
            }
        }
        main.post(() -> responseListener.onConsumeResponse(res, params.getPurchaseToken()));
    }

    private static Purchase find(String token) {
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(token)) {
                return p;
            }
        }
        return null;
    }
}
