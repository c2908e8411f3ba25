/*
 * Setting up the host only creates the DLPluginManager singleton early, so it binds to the
 * application context.
 */
package com.torvenix.sdk;

import android.content.Context;

import com.torvenix.dynamicload.internal.DLPluginManager;

public class BmHostInit {
    /**
     * Sets up the plugin host for this process.
     */
    public static void initBm(Context context) {
        DLPluginManager.getInstance(context);
    }
}
