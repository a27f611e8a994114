package com.quarora;

/**
 * The values of one payment; salt is the Base64 AES/CBC cipher text that PaymentManager decrypts.
 */
public class PaymentParams {
    public String merchantKey;
    public String salt;
    public String userCredentials;
    public String udf1;
    public String udf2;
    public String udf3;
    public String udf4;
    public String udf5;
    public String productionEnv;
    /**
     * Amount is kept as text, so its exact form ("99.00" in the tests) goes into the payment hash
     * unchanged.
     */
    public String amount;
    public String productInfo;
    public String phone;
    public String transactionId;
    public String firstName;
    public String email;
    public String surl;
    public String furl;
    public String appName;
}
