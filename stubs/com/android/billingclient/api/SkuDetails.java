// Stand-in for the Play Billing library.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        // Accepts empty productId or type; the library rejects them.
        json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    String getSku() {
        return json.optString("productId");
    }

    String getType() {
        return json.optString("type");
    }
}
