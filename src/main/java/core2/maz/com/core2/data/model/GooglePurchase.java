package core2.maz.com.core2.data.model;

import core2.maz.com.core2.features.purchases.google.GoogleSecurityFile;
import core2.maz.com.core2.utills.exception.CoreException;

import org.json.JSONException;
import org.json.JSONObject;

/** A Play purchase read from its JSON. */
public class GooglePurchase {
    private final String sku;
    private final String token;
    private final long purchaseTime;

    /** A non-null key must read as a public key; a null key means the caller has checked the signature. */
    public GooglePurchase(String originalJson, String base64PublicKey) throws JSONException, CoreException {
        if (base64PublicKey != null) {
            try {
                // The key is only parsed, then dropped: no signature is checked here, and a bad
                // key is reported before any JSON is read.
                GoogleSecurityFile.generatePublicKey(base64PublicKey);
            } catch (Exception e) {
                throw new CoreException("Invalid public key", e);
            }
        }
        JSONObject jsonObject = new JSONObject(originalJson);
        // Each get throws JSONException on a missing field, so SKU, token and time are always set.
        sku = jsonObject.getString("productId");
        token = jsonObject.getString("purchaseToken");
        purchaseTime = jsonObject.getLong("purchaseTime");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
