/*
 * Holds everything loaded from one plugin apk, fixed at construction. packageName is copied from
 * packageInfo so the manager can key its map on it. Only code in this package can build one,
 * because the constructor is package-private.
 */
package com.torvenix.dynamicload.internal;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import dalvik.system.DexClassLoader;

/**
 * A loaded plugin apk: its package info, class loader and resources.
 */
public class DLPluginPackage {
    public final String packageName;
    public final PackageInfo packageInfo;
    public final DexClassLoader classLoader;
    public final AssetManager assetManager;
    public final Resources resources;

    DLPluginPackage(PackageInfo packageInfo, DexClassLoader classLoader, AssetManager assetManager, Resources resources) {
        this.packageName = packageInfo.packageName;
        this.packageInfo = packageInfo;
        this.classLoader = classLoader;
        this.assetManager = assetManager;
        this.resources = resources;
    }
}
