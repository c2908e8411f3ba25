/*
 * Keeps one loader per process that turns an apk file into a DLPluginPackage (a class loader plus
 * resources) and stores it by package name. DLProxyActivity later looks the package up by name and
 * takes its orientation from ver. So loadApk must run before a page from that package is started.
 */
package com.torvenix.dynamicload.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import dalvik.system.DexClassLoader;

/**
 * Loads plugin apks for this process and opens their pages on DLProxyActivity.
 */
public class DLPluginManager {
    private static DLPluginManager instance;
    private final Context context;
    /**
     * Keyed by package name: loading a second apk with the same package replaces the first, and
     * removeLoadApk drops them all.
     */
    private final Map<String, DLPluginPackage> packages = new HashMap<>();
    /**
     * Starts true, so pages open in portrait until setVer says otherwise.
     */
    private boolean ver = true;

    private DLPluginManager(Context context) {
        this.context = context;
    }

    public static synchronized DLPluginManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            // Stores the application context; later calls reuse the first instance and ignore
            // their context argument.
            instance = new DLPluginManager(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Loads the apk at path and keeps it by package name; null when it is not a readable package.
     */
    public DLPluginPackage loadApk(String path) throws Exception {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (packageInfo == null) {
            return null;
        }
        // DexClassLoader writes the apk's optimized code into this private dex directory.
        String dexDir = context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
        // The host class loader is the parent, and class loaders ask their parent first. So a
        // class both sides share, such as DLPlugin, resolves to the host's copy, and the cast in
        // DLProxyActivity succeeds.
        DexClassLoader classLoader = new DexClassLoader(path, dexDir, null, context.getClassLoader());
        AssetManager assetManager = AssetManager.class.newInstance();
        // addAssetPath is not public API, so it is reached by reflection; it points a fresh
        // AssetManager at the apk so the apk's resources can be read.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assetManager, path);
        Resources host = context.getResources();
        // Uses the host's display metrics and configuration, so plugin resources resolve for the
        // same screen and locale.
        Resources resources = new Resources(assetManager, host.getDisplayMetrics(), host.getConfiguration());
        DLPluginPackage pluginPackage = new DLPluginPackage(packageInfo, classLoader, assetManager, resources);
        packages.put(pluginPackage.packageName, pluginPackage);
        return pluginPackage;
    }

    public DLPluginPackage getPackage(String packageName) {
        return packages.get(packageName);
    }

    public void removeLoadApk() {
        packages.clear();
    }

    public void startPluginActivity(Context context, DLIntent intent) {
        intent.setClass(context, DLProxyActivity.class);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
            // the platform throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * true: the game is portrait, false: landscape; plugin pages follow it.
     */
    public void setVer(boolean ver) {
        this.ver = ver;
    }

    boolean isVer() {
        return ver;
    }
}
