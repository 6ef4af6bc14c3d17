// Stand-in for the Play Billing library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Answers from its catalogue and the purchases owned, calling listeners at once. */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Map<String, SkuDetails> catalogue = new HashMap<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static Purchase paidAnswer;

    private final PurchasesUpdatedListener listener;
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Puts a product (SkuDetails JSON: productId, type, price, description) in the catalogue. */
    public static void addProduct(String skuDetailsJson) throws org.json.JSONException {
        SkuDetails skuDetails = new SkuDetails(skuDetailsJson);
        catalogue.put(skuDetails.getSku(), skuDetails);
    }

    /** For tests only: the next purchase flow is paid with this purchase, which is owned from then on. */
    public static void setPaidAnswer(Purchase purchase) {
        paidAnswer = purchase;
    }

    /** For tests only. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
        paidAnswer = null;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with no checks, unlike Play Billing, which throws when no listener is set or
         * pending purchases are not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Connects at once and always reports OK, unlike Play Billing, which binds to the Play service
     * and may fail or drop later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connectionState = ConnectionState.CONNECTED;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            SkuDetails skuDetails = catalogue.get(sku);
            if (skuDetails != null && skuDetails.getType().equals(params.type)) {
                found.add(skuDetails);
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails skuDetails = params.skuDetails;
        List<Purchase> ownedOfType = owned.computeIfAbsent(skuDetails.getType(), type -> new ArrayList<>());
        BillingResult result;
        List<Purchase> purchases = null;
        if (ownedOfType.stream().anyMatch(purchase -> purchase.getSku().equals(skuDetails.getSku()))) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
        } else if (paidAnswer != null) {
            ownedOfType.add(paidAnswer);
            purchases = new ArrayList<>(List.of(paidAnswer));
            paidAnswer = null;
            result = new BillingResult(BillingResponseCode.OK, "");
        } else {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase not paid");
        }
        listener.onPurchasesUpdated(result, purchases);
        return result;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> ownedOfType = new ArrayList<>(owned.getOrDefault(skuType, new ArrayList<>()));
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), ownedOfType);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (List<Purchase> purchases : owned.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                }
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
    }
}
