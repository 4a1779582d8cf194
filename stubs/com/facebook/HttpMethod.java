// Stand-in for the Facebook SDK (HttpMethod)
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
