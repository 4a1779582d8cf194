// Stand-in for the VK SDK 1.x (VKParameters)
package com.vk.sdk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {
}
