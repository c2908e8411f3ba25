/*
 * Entry point of a plugin page: onCreate receives the real host activity and builds the page on
 * it.
 */
package com.torvenix.dynamicload;

import android.app.Activity;
import android.os.Bundle;

/**
 * A plugin page: DLProxyActivity creates it from the plugin's class loader (public no-arg
 * constructor) and lets it build its page on the host activity.
 */
public interface DLPlugin {
    void onCreate(Activity host, Bundle savedInstanceState);
}
