// Stand-in for ONE store IAP (PurchaseData)
package com.onestore.iap.api;

public class PurchaseData {
    private final String orderId;
    private final String packageName;
    private final String productId;
    private final long purchaseTime;
    private final String purchaseId;
    private final String developerPayload;
    private final String signature;

    /**
     * The signature is whatever the caller passes, not one the store made over the purchase data.
     */
    public PurchaseData(String orderId, String packageName, String productId, long purchaseTime,
                        String purchaseId, String developerPayload, String signature) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseId = purchaseId;
        this.developerPayload = developerPayload;
        this.signature = signature;
    }

    PurchaseData withPayload(String payload) {
        return new PurchaseData(orderId, packageName, productId, purchaseTime, purchaseId, payload, signature);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseData{productId=" + productId + ", purchaseId=" + purchaseId + ", orderId=" + orderId + "}";
    }
}
