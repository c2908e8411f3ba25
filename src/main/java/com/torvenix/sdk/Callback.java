/*
 * A one-method callback that delivers a single typed result.
 */
package com.torvenix.sdk;

public interface Callback<T> {
    void onResult(T result);
}
