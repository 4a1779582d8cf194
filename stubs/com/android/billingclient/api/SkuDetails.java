// Stand-in for Google Play Billing 2.x/3.x (SkuDetails)
package com.android.billingclient.api;

public class SkuDetails {
    private final ProductDetails details;

    SkuDetails(ProductDetails details) {
        this.details = details;
    }

    ProductDetails details() {
        return details;
    }

    public String getSku() {
        return details.getProductId();
    }

    public String getType() {
        return details.getProductType();
    }

    public String getTitle() {
        return details.getTitle();
    }

    @Override
    public String toString() {
        return "SkuDetails: " + details.getProductId();
    }
}
