// Stand-in for the solsalor billing service (Purchase)
package com.solsalor.sdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final ItemType itemType;
    private final String itemId;
    private final String orderId;
    private final String token;
    private final PurchaseState state;
    private final String developerPayload;
    private final String signature;

    public Purchase(ItemType itemType, String itemId, String orderId, String token, PurchaseState state,
                    String developerPayload, String signature) {
        this.itemType = itemType;
        this.itemId = itemId;
        this.orderId = orderId;
        this.token = token;
        this.state = state;
        this.developerPayload = developerPayload;
        this.signature = signature;
    }

    Purchase withPayload(String payload) {
        return new Purchase(itemType, itemId, orderId, token, state, payload, signature);
    }

    public ItemType getItemType() {
        return itemType;
    }

    public String getItemId() {
        return itemId;
    }

    public String getToken() {
        return token;
    }

    public PurchaseState getState() {
        return state;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getSignature() {
        return signature;
    }

    public String toJson() {
        try {
            return new JSONObject()
                    .put("itemType", itemType.name())
                    .put("itemId", itemId)
                    .put("orderId", orderId)
                    .put("token", token)
                    .put("state", state.name())
                    .put("developerPayload", developerPayload)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return toJson();
    }
}
