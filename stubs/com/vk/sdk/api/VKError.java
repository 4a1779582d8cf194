// Stand-in for the VK SDK 1.x (VKError)
package com.vk.sdk.api;

/**
 * api() puts an API error code and message inside an outer VK_API_ERROR, and toString then shows
 * the inner message.
 */
public class VKError {
    public static final int VK_API_ERROR = -101;
    public static final int VK_CANCELED = -102;
    public static final int VK_REQUEST_HTTP_FAILED = -105;

    /** The API's own error when errorCode is VK_API_ERROR. */
    public VKError apiError;
    public int errorCode;
    public String errorMessage;
    public String errorReason;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }

    static VKError api(int code, String message) {
        VKError api = new VKError(code);
        api.errorMessage = message;
        VKError error = new VKError(VK_API_ERROR);
        error.apiError = api;
        error.errorMessage = message;
        return error;
    }

    @Override
    public String toString() {
        return "VKError (" + errorCode + ") " + (apiError != null ? apiError.errorMessage : errorMessage);
    }
}
