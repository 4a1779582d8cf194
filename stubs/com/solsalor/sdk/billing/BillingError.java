// Stand-in for the solsalor billing service (BillingError)
package com.solsalor.sdk.billing;

public class BillingError {
    public enum ResponseType {
        BILLING_UNAVAILABLE, ITEM_UNAVAILABLE, ITEM_ALREADY_OWNED, ITEM_NOT_OWNED, SERVICE_DISCONNECTED
    }

    private final ResponseType responseType;
    private final String message;

    public BillingError(ResponseType responseType, String message) {
        this.responseType = responseType;
        this.message = message;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return responseType + ": " + message;
    }
}
