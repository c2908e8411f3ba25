/*
 * Reads the plugin package and class names from its intent, loads the class through that package's
 * class loader and lets the new page build itself on this activity.
 */
package com.torvenix.dynamicload.internal;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.torvenix.dynamicload.DLPlugin;

/**
 * The host activity that shows a plugin page named by a DLIntent.
 */
public class DLProxyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLPluginManager manager = DLPluginManager.getInstance(this);
        // The orientation is set before the page builds, from the manager's ver flag: true gives
        // portrait, false landscape.
        setRequestedOrientation(manager.isVer() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        DLPluginPackage pluginPackage = manager.getPackage(getIntent().getStringExtra(DLIntent.EXTRA_PACKAGE));
        // An unknown package leaves pluginPackage null, and a bad class name or a class that is
        // not a DLPlugin also throws. Each case is caught here and logged, and the activity
        // closes.
        try {
            String className = getIntent().getStringExtra(DLIntent.EXTRA_CLASS);
            DLPlugin page = (DLPlugin) pluginPackage.classLoader.loadClass(className).newInstance();
            page.onCreate(this, savedInstanceState);
        } catch (Exception e) {
            Log.e("com.torvenix.bm", "plugin page failed: " + e);
            finish();
        }
    }
}
