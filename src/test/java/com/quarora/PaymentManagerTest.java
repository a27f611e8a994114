/*
 * Checks that a payment reaches the listener with a SHA-512 hash built over the decrypted salt.
 * The salt in the parameters is AES/CBC-encrypted with the app's key and vector strings. The
 * listener writes each callback into outcomes as text. The test then compares that list after two
 * payments, one made while the checkout class reports unpaid and one after it reports paid.
 */
package com.quarora;

import android.app.Activity;
import android.util.Base64;

import com.payu.checkoutpro.PayUCheckoutPro;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {
    private static final String SALT = "merchant-salt-42";

    /**
     * Callback log in call order, so the final assertion checks the kind of each outcome, its hash
     * and how many callbacks arrived in total.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final PaymentResponseListener listener = new PaymentResponseListener() {
        @Override
        public void onPaymentSuccess(Object response) {
            outcomes.add("success " + ((Map<?, ?>) response).get("hash"));
        }

        @Override
        public void onPaymentFailure(Object response) {
            outcomes.add("failure " + ((Map<?, ?>) response).get("hash"));
        }

        @Override
        public void onPaymentCancel(boolean isTxnInitiated) {
            outcomes.add("cancel");
        }

        @Override
        public void onError(String error) {
            outcomes.add("error " + error);
        }
    };

    /**
     * setPaid is called on the class, so the paid flag outlives the test instance and is reset
     * after each test.
     */
    @After
    public void unpaid() {
        PayUCheckoutPro.setPaid(false);
    }

    /**
     * Hex-encodes the digest as two lowercase digits per byte, so the 64-byte SHA-512 digest
     * becomes a 128-character string that can be compared with the hash the listener receives.
     */
    private static String sha512(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Builds the Base64 AES/CBC cipher text of SALT, using the R.string.key bytes as the AES key
     * and the R.string.vector bytes as the IV. AES accepts only 16, 24 or 32 key bytes and a
     * 16-byte IV, so other resource lengths make init throw.
     */
    private static PaymentParams params(Activity activity) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(activity.getString(R.string.key).getBytes("UTF-8"), "AES"),
                new IvParameterSpec(activity.getString(R.string.vector).getBytes("UTF-8")));
        PaymentParams params = new PaymentParams();
        params.salt = Base64.encodeToString(cipher.doFinal(SALT.getBytes("UTF-8")), Base64.DEFAULT);
        params.merchantKey = "mkey";
        params.transactionId = "txn1";
        params.amount = "99.00";
        params.productInfo = "book";
        params.firstName = "Asha";
        params.email = "asha@example.test";
        params.udf1 = "a";
        // The empty udf2 to udf5 become the empty fields between the pipes after "a" in the
        // expected hash input.
        params.udf2 = params.udf3 = params.udf4 = params.udf5 = "";
        params.userCredentials = "mkey:asha";
        params.productionEnv = "N";
        params.appName = "Shop";
        return params;
    }

    @Test
    public void thePaymentHashUsesTheDecryptedSaltAndTheOutcomeReachesTheListener() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Expected hash input: key, transaction id, amount, product info, first name, email and
        // udf1 to udf5 joined by pipes, then five more empty fields, then the plain salt. A change
        // in any field changes the whole digest.
        String hash = sha512("mkey|txn1|99.00|book|Asha|asha@example.test|a||||||||||" + SALT);

        // The first payment runs with paid off and the second after setPaid(true), so the expected
        // list is a failure followed by a success, both with the same hash because the parameters
        // are identical.
        new PaymentManager().startPayment(activity, params(activity), listener);
        PayUCheckoutPro.setPaid(true);
        new PaymentManager().startPayment(activity, params(activity), listener);

        assertEquals("[failure " + hash + ", success " + hash + "]", outcomes.toString());
    }
}
