// Stand-in for PayU checkout (a billing service, not served as a plain jar). It shows no screen
// and takes no money: it asks the app for the payment hash and then reports the payment unpaid.
// Only a test's own call to setPaid makes it report success.
package com.payu.checkoutpro;

import android.app.Activity;
import android.text.TextUtils;

import com.payu.base.models.ErrorResponse;
import com.payu.base.models.PayUPaymentParams;
import com.payu.checkoutpro.models.PayUCheckoutProConfig;
import com.payu.ui.model.listeners.PayUCheckoutProListener;
import com.payu.ui.model.listeners.PayUHashGenerationListener;

import java.util.HashMap;

public class PayUCheckoutPro {
    private static boolean paid = false;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static void open(Activity activity, PayUPaymentParams params, PayUCheckoutProConfig config,
                            PayUCheckoutProListener listener) {
        // key|txnid|amount|productinfo|firstname|email|udf1..udf5|||||| : the salt is appended by the app
        StringBuilder hashString = new StringBuilder();
        for (String value : new String[]{params.key, params.transactionId, params.amount,
                params.productInfo, params.firstName, params.email}) {
            hashString.append(value == null ? "" : value).append('|');
        }
        for (int i = 1; i <= 5; i++) {
            Object udf = params.additionalParams.get("udf" + i);
            hashString.append(udf == null ? "" : udf).append('|');
        }
        hashString.append("|||||");

        HashMap<String, String> request = new HashMap<>();
        request.put("hashName", "payment_hash");
        request.put("hashString", hashString.toString());
        final HashMap<String, String> hashes = new HashMap<>();
        listener.generateHash(request, new PayUHashGenerationListener() {
            @Override
            public void onHashGenerated(HashMap<String, String> map) {
                hashes.putAll(map);
            }
        });
        String hash = hashes.get("payment_hash");
        if (TextUtils.isEmpty(hash)) {
            listener.onError(new ErrorResponse("payment_hash missing"));
            return;
        }
        HashMap<String, Object> response = new HashMap<>();
        response.put("txnid", params.transactionId);
        response.put("amount", params.amount);
        response.put("hash", hash);
        response.put("status", paid ? "success" : "failure");
        if (paid) {
            listener.onPaymentSuccess(response);
        } else {
            listener.onPaymentFailure(response);
        }
    }
}
