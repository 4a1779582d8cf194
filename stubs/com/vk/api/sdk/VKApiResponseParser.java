// Stand-in for the VK SDK 2.x (VKApiResponseParser)
package com.vk.api.sdk;

public interface VKApiResponseParser<T> {
    T parse(String response) throws Exception;
}
