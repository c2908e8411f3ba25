/*
 * Holds one lazily created instance whose OkHttp client and main-looper Handler are
 * package-private and read directly by HttpClient.
 */
package com.torvenix.sdk.http;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

/**
 * The OkHttp client and the main-thread handler that HttpClient shares.
 */
public class HttpManager {
    private static HttpManager instance;
    final OkHttpClient client = new OkHttpClient();
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * synchronized keeps two first callers from each creating an instance, so every request shares
     * one client and its connection pool.
     */
    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }
}
