package com.games.sdk;

/**
 * Result of an asynchronous SDK call handed back to the game.
 */
public interface SdkCallback<T> {
    void success(T result);

    void error(String message);
}
