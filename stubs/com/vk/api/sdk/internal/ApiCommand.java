// Stand-in for the VK SDK 2.x (ApiCommand)
package com.vk.api.sdk.internal;

import com.vk.api.sdk.VKApiManager;

public abstract class ApiCommand<Response> {
    public final Response execute(VKApiManager manager) throws Exception {
        return onExecute(manager);
    }

    protected abstract Response onExecute(VKApiManager manager) throws Exception;
}
