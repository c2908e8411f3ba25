package com.torvenix.sdk;

public interface BMPaymentCallbackListener {
    void onPaymentSuccess(int currency, String orderNo, String message);

    void onPaymentError(int code, String orderNo, String message);

    void onPayCancel(String orderNo);
}
