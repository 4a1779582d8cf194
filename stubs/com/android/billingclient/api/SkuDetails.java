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

    // a one-time product's price, or a subscription's first pricing phase
    private String[] price() {
        ProductDetails.OneTimePurchaseOfferDetails o = details.getOneTimePurchaseOfferDetails();
        if (o != null) {
            return new String[]{o.getFormattedPrice(), "" + o.getPriceAmountMicros(), o.getPriceCurrencyCode()};
        }
        ProductDetails.PricingPhase p = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
        return new String[]{p.getFormattedPrice(), "" + p.getPriceAmountMicros(), p.getPriceCurrencyCode()};
    }

    public String getPrice() {
        return price()[0];
    }

    public long getPriceAmountMicros() {
        return Long.parseLong(price()[1]);
    }

    public String getPriceCurrencyCode() {
        return price()[2];
    }

    @Override
    public String toString() {
        return "SkuDetails: " + details.getProductId();
    }
}
