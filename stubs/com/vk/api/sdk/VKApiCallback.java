// Stand-in for the VK SDK 2.x (VKApiCallback)
package com.vk.api.sdk;

public interface VKApiCallback<T> {
    void success(T result);

    void fail(Exception error);
}
