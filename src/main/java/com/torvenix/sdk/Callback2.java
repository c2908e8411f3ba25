/*
 * Lets subclasses implement onCallback only; onResult forwards every result to it unchanged.
 */
package com.torvenix.sdk;

/**
 * A Callback whose result arrives at onCallback.
 */
public abstract class Callback2<T> implements Callback<T> {
    public abstract void onCallback(T result);

    @Override
    public void onResult(T result) {
        onCallback(result);
    }
}
