// Stand-in for PayU checkout's payment mode: a type with the name of its provider.
package com.payu.base.models;

public class PaymentMode {
    public final PaymentType type;
    public final String name;

    public PaymentMode(PaymentType type, String name) {
        this.type = type;
        this.name = name;
    }
}
