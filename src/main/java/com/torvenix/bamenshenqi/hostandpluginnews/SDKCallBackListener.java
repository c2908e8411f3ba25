/*
 * Takes Object, so the receiver must check for and cast to BaseEntity itself.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * What the plugin reports to the host: a BaseEntity whose status says what it is.
 */
public interface SDKCallBackListener {
    void onSccueess(Object o);
}
