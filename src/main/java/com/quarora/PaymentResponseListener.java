/*
 * Receives each checkout outcome that PaymentManager forwards from the payment SDK.
 */
package com.quarora;

public interface PaymentResponseListener {

    void onPaymentSuccess(Object response);

    void onPaymentFailure(Object response);

    void onPaymentCancel(boolean isTxnInitiated);

    void onError(String error);
}
