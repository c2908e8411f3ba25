/*
 * Loads a class by name through a plugin package's own class loader, turning a missing package, a
 * missing class or a class that fails to link into null.
 */
package com.torvenix.utils;

import com.torvenix.dynamicload.internal.DLPluginPackage;

public class BmResourceUtils {
    /**
     * The class from the plugin package's class loader; null when it can't be loaded.
     */
    public static Class getClass(DLPluginPackage pluginPackage, String className) {
        if (pluginPackage == null) {
            return null;
        }
        try {
            return pluginPackage.classLoader.loadClass(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
