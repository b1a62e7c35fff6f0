/*
 * Verifies a store purchase by checking its RSA signature and, when the signature holds, parsing
 * the signed JSON into a VerifiedPurchase. verifyPurchase is the only entry point. Every failure
 * (missing input, a bad key or signature, unreadable JSON) is logged and reported as null rather
 * than thrown, so callers need only a null check.
 */
package com.norvovik.powergrasp;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data comes signed by the store (in-app billing v3): the signature must
 * verify with the app's public key of the store, an X.509 RSA key in Base64. The project holds
 * no such key, so no purchase verifies.
 */
class DonationsSecurity {
    private static final String TAG = "DonationsSecurity";
    /** The app's public key of the store: not in the project. */
    private static final String PUBLIC_KEY = null;

    /** A purchase whose data has been verified. */
    static class VerifiedPurchase {
        /**
         * All three fields are final and set once in the constructor.
         */
        final String productId;
        final String purchaseToken;
        final DonationState state;

        VerifiedPurchase(String productId, String purchaseToken, DonationState state) {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.state = state;
        }
    }

    /**
     * Not instantiable; only the static method is used.
     */
    private DonationsSecurity() {
    }

    /**
     * @param signedData the purchase data as JSON, as the store sent it
     * @param signature Base64 of the store's SHA1withRSA signature of signedData
     * @return the purchase, or null when the data is missing, unsigned, badly signed or unreadable
     */
    static VerifiedPurchase verifyPurchase(String signedData, String signature) {
        // Missing input returns before any key or signature work is attempted.
        if (signedData == null || signature == null || PUBLIC_KEY == null) {
            Log.w(TAG, "Purchase not verified: no data, signature or key");
            return null;
        }
        final Base64Converter base64 = new Base64Converter();
        // Base64 text is plain ASCII, so its US-ASCII bytes are exactly the encoded bytes that the
        // decoder expects.
        final Charset ascii = Charset.forName("US-ASCII");
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(base64.decode(PUBLIC_KEY.getBytes(ascii))));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signed data is fed to the verifier as UTF-8 bytes; these must be the same bytes
            // the signature was made over.
            verifier.update(signedData.getBytes(Charset.forName("UTF-8")));
            if (!verifier.verify(base64.decode(signature.getBytes(ascii)))) {
                Log.w(TAG, "Purchase signature does not verify");
                return null;
            }
            // The JSON is parsed only after the signature verifies. getString throws JSONException
            // when productId or purchaseToken is missing, which ends in null. optInt gives 0 when
            // purchaseState is absent, so a missing state becomes DonationState.fromCode(0).
            JSONObject purchase = new JSONObject(signedData);
            return new VerifiedPurchase(purchase.getString("productId"),
                    purchase.getString("purchaseToken"),
                    DonationState.fromCode(purchase.optInt("purchaseState")));
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "Purchase not verified", e);
        } catch (JSONException e) {
            Log.w(TAG, "Purchase data unreadable", e);
        }
        return null;
    }
}
