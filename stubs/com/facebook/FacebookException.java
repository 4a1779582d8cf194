// Stand-in for the Facebook SDK (FacebookException)
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
