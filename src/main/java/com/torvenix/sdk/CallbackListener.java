package com.torvenix.sdk;

/**
 * The old-style listener: login and pay results on one object.
 */
public interface CallbackListener extends BMLoginCallbackListener, BMPaymentCallbackListener {
}
