// Stand-in for the VK SDK 2.x (VKApiProgressListener)
package com.vk.api.sdk;

public interface VKApiProgressListener {
    void onProgress(int progress, int total);
}
