// Stand-in for the VK SDK 2.x (VKApiConfig)
package com.vk.api.sdk;

public class VKApiConfig {
    private final String version;

    VKApiConfig(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
