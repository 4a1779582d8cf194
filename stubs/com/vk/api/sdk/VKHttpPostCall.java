// Stand-in for the VK SDK 2.x (VKHttpPostCall): a file upload to a VK upload server
package com.vk.api.sdk;

import android.net.Uri;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds an upload URL and its named file URIs; Builder drops each file name, which the SDK's
 * builder keeps for the upload.
 */
public class VKHttpPostCall {
    private final String url;
    private final Map<String, Uri> files;

    private VKHttpPostCall(String url, Map<String, Uri> files) {
        this.url = url;
        this.files = Collections.unmodifiableMap(files);
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Uri> getFiles() {
        return files;
    }

    public static class Builder {
        private String url = "";
        private final Map<String, Uri> files = new LinkedHashMap<>();

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder args(String name, Uri fileUri, String fileName) {
            files.put(name, fileUri);
            return this;
        }

        public VKHttpPostCall build() {
            return new VKHttpPostCall(url, files);
        }
    }
}
