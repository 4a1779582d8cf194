// Stand-in for Google Play Billing (Purchase): built, as in the library, from the store's purchase JSON and signature
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    /** Billing 2.x/3.x result of BillingClient.queryPurchases(String). */
    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    boolean acknowledged;

    /**
     * originalJson as the store sends it, e.g. {"orderId":"..","productId":"..","purchaseToken":"..",
     * "purchaseTime":0,"purchaseState":0,"acknowledged":false,"developerPayload":".."};
     * purchaseState 4 is pending, any other value purchased.
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
        this.acknowledged = json.optBoolean("acknowledged", true);
    }

    Purchase withAccountIdentifiers(String accountId, String profileId) {
        try {
            JSONObject copy = new JSONObject(originalJson);
            if (accountId != null && !copy.has("obfuscatedAccountId")) copy.put("obfuscatedAccountId", accountId);
            if (profileId != null && !copy.has("obfuscatedProfileId")) copy.put("obfuscatedProfileId", profileId);
            Purchase p = new Purchase(copy.toString(), signature);
            p.acknowledged = acknowledged;
            return p;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    Purchase withDeveloperPayload(String payload) {
        try {
            JSONObject copy = new JSONObject(originalJson);
            if (payload != null && !payload.isEmpty()) copy.put("developerPayload", payload);
            Purchase p = new Purchase(copy.toString(), signature);
            p.acknowledged = acknowledged;
            return p;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        String id = json.optString("orderId");
        return id.isEmpty() ? null : id;
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    /** Billing 2.x/3.x: the one product of the purchase. */
    public String getSku() {
        List<String> products = getProducts();
        return products.isEmpty() ? "" : products.get(0);
    }

    public List<String> getProducts() {
        List<String> list = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) list.add(ids.optString(i));
        } else if (json.has("productId")) {
            list.add(json.optString("productId"));
        }
        return list;
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String accountId = json.optString("obfuscatedAccountId", null);
        String profileId = json.optString("obfuscatedProfileId", null);
        if (accountId == null && profileId == null) {
            return null;
        }
        return new AccountIdentifiers(accountId, profileId);
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
