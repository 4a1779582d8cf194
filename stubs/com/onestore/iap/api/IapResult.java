// Stand-in for ONE store IAP (IapResult)
package com.onestore.iap.api;

public enum IapResult {
    RESULT_OK(0, "success"),
    RESULT_USER_CANCELED(1, "user canceled"),
    RESULT_ITEM_UNAVAILABLE(4, "item unavailable"),
    RESULT_ITEM_ALREADY_OWNED(7, "item already owned"),
    RESULT_ITEM_NOT_OWNED(8, "item not owned"),
    RESULT_NEED_LOGIN(10, "login required");

    private final int code;
    private final String description;

    IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
