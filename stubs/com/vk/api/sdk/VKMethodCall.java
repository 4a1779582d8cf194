// Stand-in for the VK SDK 2.x (VKMethodCall)
package com.vk.api.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds only a method name, a version and the arguments, with each non-null argument value stored
 * as its String.valueOf text.
 */
public class VKMethodCall {
    private final String method;
    private final String version;
    private final Map<String, String> args;

    private VKMethodCall(String method, String version, Map<String, String> args) {
        this.method = method;
        this.version = version;
        this.args = Collections.unmodifiableMap(args);
    }

    public String getMethod() {
        return method;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, String> getArgs() {
        return args;
    }

    public static class Builder {
        private String method = "";
        private String version = "";
        private final Map<String, String> args = new LinkedHashMap<>();

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder args(String key, Object value) {
            if (value != null) args.put(key, String.valueOf(value));
            return this;
        }

        public VKMethodCall build() {
            return new VKMethodCall(method, version, args);
        }
    }
}
