/*
 * Runs a checkout through the PayU Checkout Pro UI. startPayment stores the activity, parameters
 * and listener in fields, then builds the SDK's payment parameters and opens the checkout screen
 * with a display config. Every hash the SDK needs is a SHA-512 hex digest of a string ending in
 * the salt. The salt is held encrypted and is decrypted with AES/CBC using key and IV string
 * resources read through the stored activity. SDK callbacks are logged and forwarded to the
 * caller's listener, so startPayment must set the fields before any other method runs.
 */
package com.quarora;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.payu.base.models.ErrorResponse;
import com.payu.base.models.PayUPaymentParams;
import com.payu.base.models.PaymentMode;
import com.payu.base.models.PaymentType;
import com.payu.checkoutpro.PayUCheckoutPro;
import com.payu.checkoutpro.models.PayUCheckoutProConfig;
import com.payu.ui.model.listeners.PayUCheckoutProListener;
import com.payu.ui.model.listeners.PayUHashGenerationListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one payment at a time: a second startPayment call overwrites the fields that the open
 * checkout's callbacks and hash replies read.
 */
public class PaymentManager {
    private Activity activity;
    private PaymentParams paymentParams;
    private PaymentResponseListener paymentResponseListener;

    /**
     * Saves the three arguments first because generatePaymentParam, decrypt and the callbacks read
     * them from fields rather than from parameters.
     */
    public void startPayment(final Activity activity, PaymentParams paymentParams, final PaymentResponseListener paymentResponseListener) {
        Log.e("payU>>>", "startPayment");
        this.activity = activity;
        this.paymentParams = paymentParams;
        this.paymentResponseListener = paymentResponseListener;
        initUiSdk(generatePaymentParam());

    }

    private PayUPaymentParams generatePaymentParam() {
        // Two fixed hashes are sent up front as additional params, each the SHA-512 of
        // key|command|value|salt. For example, key K and decrypted salt S give
        // "K|vas_for_mobile_sdk|default|S". If decrypt returns null, concatenation inserts the
        // text "null".
        String vasForMobileSdkHash = calculateHash(paymentParams.merchantKey + "|" + "vas_for_mobile_sdk" + "|" + "default" + "|" + decrypt(paymentParams.salt));
        String paymentRelatedDetailsForMobileSdkHash = calculateHash(paymentParams.merchantKey + "|" + "payment_related_details_for_mobile_sdk" + "|" + paymentParams.userCredentials + "|" + decrypt(paymentParams.salt));

        // The five udf values are passed through as given, nulls included.
        HashMap<String, Object> additionalParams = new HashMap<>();
        additionalParams.put("udf1", paymentParams.udf1);
        additionalParams.put("udf2", paymentParams.udf2);
        additionalParams.put("udf3", paymentParams.udf3);
        additionalParams.put("udf4", paymentParams.udf4);
        additionalParams.put("udf5", paymentParams.udf5);
        additionalParams.put("vas_for_mobile_sdk", vasForMobileSdkHash);
        additionalParams.put("payment_related_details_for_mobile_sdk", paymentRelatedDetailsForMobileSdkHash);

        // Only the exact string "Y" selects production, so any other value, including "y", gives
        // test mode. A null productionEnv throws a NullPointerException here.
        boolean isProductionEnvironment = paymentParams.productionEnv.equals("Y");
        PayUPaymentParams.Builder builder = new PayUPaymentParams.Builder();
        builder.setAmount(paymentParams.amount)
                .setIsProduction(isProductionEnvironment)
                .setProductInfo(paymentParams.productInfo)
                .setKey(paymentParams.merchantKey)
                .setPhone(paymentParams.phone)
                .setTransactionId(paymentParams.transactionId)
                .setFirstName(paymentParams.firstName)
                .setEmail(paymentParams.email)
                .setSurl(paymentParams.surl)
                .setFurl(paymentParams.furl)
                .setUserCredential(paymentParams.userCredentials)
                .setAdditionalParams(additionalParams);

        PayUPaymentParams payUPaymentParams = builder.build();
        return payUPaymentParams;

    }

    /**
     * Opens the checkout with an anonymous listener that forwards outcomes to the caller's
     * listener and answers the SDK's dynamic hash requests.
     */
    private void initUiSdk(PayUPaymentParams payUPaymentParams) {
        PayUCheckoutPro.open(
                activity,
                payUPaymentParams,
                getCheckoutProConfig(),
                new PayUCheckoutProListener() {

                    @Override
                    public void onPaymentSuccess(Object response) {
                        // Success and failure responses reach the caller as the SDK's raw objects;
                        // toString is called on them for logging first, so a null response would
                        // throw before forwarding.
                        Log.e("onPaymentSuccess>>", response.toString());
                        paymentResponseListener.onPaymentSuccess(response);
                    }


                    @Override
                    public void onPaymentFailure(Object response) {
                        Log.e("onPaymentFailure>>", response.toString());
                        paymentResponseListener.onPaymentFailure(response);
                    }

                    @Override
                    public void onPaymentCancel(boolean isTxnInitiated) {
                        Log.e("onPaymentCancel>>", "" + isTxnInitiated);
                        paymentResponseListener.onPaymentCancel(isTxnInitiated);

                    }

                    @Override
                    public void onError(ErrorResponse errorResponse) {

                        // Falls back to an empty message when the SDK gives no error object or an
                        // empty message, so onError here never passes null to the caller.
                        String errorMessage = "";

                        if (errorResponse != null &&
                                errorResponse.getErrorMessage() != null &&
                                errorResponse.getErrorMessage().length() > 0)
                            errorMessage = errorResponse.getErrorMessage();

                        Log.e("onPaymentCancel>>", "" + errorMessage);
                        paymentResponseListener.onError(errorMessage);
                    }

                    // Answers a hash request only when both hashName and hashString are present
                    // and non-empty; otherwise it returns without calling hashGenerationListener.
                    // The reply maps the requested name to SHA-512 of hashString followed by the
                    // salt.
                    @Override
                    public void generateHash(HashMap<String, String> valueMap, PayUHashGenerationListener hashGenerationListener) {

                        Log.e("generateHash>>", valueMap.toString());

                        String hashName = "";
                        String hashData = "";


                        if (valueMap.containsKey("hashString") && valueMap.containsKey("hashName")) {

                            hashName = valueMap.get("hashName");
                            hashData = valueMap.get("hashString");

                            if (!TextUtils.isEmpty(hashName) && !TextUtils.isEmpty(hashData)) {

                                // Hash of the SDK-supplied string followed by the decrypted salt
                                String hash = calculateHash(hashData + decrypt(paymentParams.salt));

                                // calculateHash returns null only when SHA-512 is unavailable, and
                                // in that case no reply is sent.
                                if (!TextUtils.isEmpty(hash)) {
                                    HashMap<String, String> dataMap = new HashMap<>();
                                    dataMap.put(hashName, hash);
                                    hashGenerationListener.onHashGenerated(dataMap);
                                }
                            }
                        }

                    }
                }
        );
    }

    private void processResponse(HashMap<String, Object> response) {
        Log.e("response>>>", response.toString());
    }


    /**
     * Display settings for the checkout: two wallet modes in the order they are added, the
     * merchant name taken from appName, and the app's logo drawable.
     */
    private PayUCheckoutProConfig getCheckoutProConfig() {

        ArrayList<PaymentMode> list=new ArrayList<PaymentMode>();
        list.add(new PaymentMode(PaymentType.WALLET,"PhonePe"));
        list.add(new PaymentMode(PaymentType.WALLET,"PAYTM"));


        PayUCheckoutProConfig config = new PayUCheckoutProConfig();
        config.setPaymentModesOrder(list);
        config.setShowCbToolbar(true);
        config.setAutoSelectOtp(true);
        config.setAutoApprove(true);
        config.setMerchantName(paymentParams.appName);
        config.setMerchantLogo(R.drawable.ic_logo);
        return config;
    }

    /**
     * Returns the SHA-512 digest of the string's bytes as 128 lowercase hex characters, or null if
     * the algorithm is missing. getBytes uses the platform default charset.
     */
    private String calculateHash(String hashSequence) {
        try {
            StringBuilder hexString = new StringBuilder();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
            messageDigest.update(hashSequence.getBytes());
            byte[] mdArray = messageDigest.digest();
            // Two lowercase hex digits per byte
            for (byte md : mdArray) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero: byte
                // 0x0a becomes 0x10a, which gives "10a" and then "0a".
                hexString.append(Integer.toString((md & 0xff) + 0x100, 16).substring(1));
            }
            Log.e("hash1>>>", hexString.toString());
            return hexString.toString();
        } catch (NoSuchAlgorithmException nsme) {
            nsme.printStackTrace();
            return null;
        }
    }

    // Decrypts a Base64 AES/CBC value using the key and IV from string resources
    public String decrypt(String cryptParams) {
        try {
            // Needs the activity stored by startPayment. The key and IV are the UTF-8 bytes of the
            // resources, so AES needs a 16, 24 or 32 byte key and a 16 byte IV.
            String keyPlainText = activity.getString(R.string.key);
            String ivPlainText = activity.getString(R.string.vector);

            IvParameterSpec iv = new IvParameterSpec(ivPlainText.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(keyPlainText.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            // Any failure, from bad Base64 to a wrong key or bad padding, is caught and returns
            // null. The plaintext bytes are decoded with the platform default charset.
            byte[] plainTextBytes = cipher.doFinal(Base64.decode(cryptParams, Base64.DEFAULT));
            String decrText = new String(plainTextBytes);

            return decrText;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
