// Stand-in for the Play Billing library.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as Play signs it: its JSON ("purchaseState" holds a PurchaseState value) and signature. */
public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        json = new JSONObject(originalJson);
        // A missing key gives false here; the library defaults to true.
        acknowledged = json.optBoolean("acknowledged");
    }

    public int getPurchaseState() {
        // Returns the stored number as is; the library maps it to PURCHASED or PENDING.
        return json.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    String getSku() {
        return json.optString("productId");
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
