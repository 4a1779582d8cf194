// Stand-in for the VK SDK 2.x (VKApiExecutionException)
package com.vk.api.sdk.exceptions;

/**
 * Keeps only the code, the method and the message, fewer details than the SDK's exception carries.
 */
public class VKApiExecutionException extends Exception {
    private final int code;
    private final String apiMethod;

    public VKApiExecutionException(int code, String apiMethod, String detailMessage) {
        super(detailMessage);
        this.code = code;
        this.apiMethod = apiMethod;
    }

    public int getCode() {
        return code;
    }

    public String getApiMethod() {
        return apiMethod;
    }
}
