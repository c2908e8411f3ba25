/*
 * Declares no methods; it serves only as a type for real-name listeners.
 */
package com.renribex.sdkproxy.listener;

public interface SdkRealNameListener {
}
