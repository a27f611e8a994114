// Stand-in for PayU checkout's payment types (a billing service, not served as a plain jar).
package com.payu.base.models;

public enum PaymentType {
    WALLET
}
