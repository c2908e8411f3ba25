/*
 * The single call that tells the plugin the host has finished switching accounts.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

public interface BMSwitchResultListener {
    void onSwitchSuccess();
}
