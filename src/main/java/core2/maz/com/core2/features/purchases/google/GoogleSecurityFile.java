/*
 * Verifies Play purchase signatures. verifyPurchase reads the key through generatePublicKey,
 * checks a SHA1withRSA signature over the UTF-8 bytes of the signed data, and turns each failure
 * it catches into false; GooglePurchase calls generatePublicKey alone to refuse a key that does
 * not parse.
 */
package core2.maz.com.core2.features.purchases.google;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks that a purchase was signed by Play with the app's key. */
public class GoogleSecurityFile {
    private static final String TAG = "GoogleSecurityFile";

    /** True only when the signature verifies with the Base64 X.509 RSA key. */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Null or empty input is refused before any key parsing.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(generatePublicKey(base64PublicKey));
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.d(TAG, "verifyPurchase: " + e);
            return false;
        }
    }

    public static PublicKey generatePublicKey(String base64PublicKey) throws GeneralSecurityException {
        byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
    }
}
