/*
 * Carries the plugin page's package and class as extras. startPluginActivity later points the
 * intent at DLProxyActivity, which reads both back with these keys.
 */
package com.torvenix.dynamicload.internal;

import android.content.Intent;

/**
 * Names a plugin page: the plugin's package and the page's class.
 */
public class DLIntent extends Intent {
    static final String EXTRA_PACKAGE = "dl.plugin.package";
    static final String EXTRA_CLASS = "dl.plugin.class";

    public DLIntent(String pluginPackage, String pluginClass) {
        putExtra(EXTRA_PACKAGE, pluginPackage);
        putExtra(EXTRA_CLASS, pluginClass);
    }
}
