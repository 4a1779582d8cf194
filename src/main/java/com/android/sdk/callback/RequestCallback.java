package com.android.sdk.callback;

/**
 * Answer of an AccountService request: success with the parsed data, a server failure with its
 * code, a transport exception, or an expired/invalid login (oAuthFail).
 */
public interface RequestCallback {
    void success(Object data, String code, String msg);

    void fail(String code, String msg);

    void exception(Exception e);

    void oAuthFail();
}
