/*
 * Connects to Google Play Billing, starts a purchase for a single product, and records each
 * purchase whose signature checks out as an entitlement, followed by analytics, reporting and
 * receipt upload. The billing client and the settings it needs are held in static fields, so
 * initialize must run before any static method, because each of them uses billingClient. A
 * purchase goes from startPurchase to Play's flow, then onPurchasesUpdated, handlePurchases,
 * savePurchaseResponse and the IAP or subscription save method. restorePurchases separately
 * queries owned in-app items and subscriptions and writes them to PurchaseHelper, clearing active
 * subscriptions when Play reports none.
 */
package core2.maz.com.core2.features.purchases.google;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import core2.maz.com.core2.constants.AppConfig;
import core2.maz.com.core2.constants.AppConstants;
import core2.maz.com.core2.data.cache.CachingManager;
import core2.maz.com.core2.data.model.GooglePurchase;
import core2.maz.com.core2.data.model.PurchaseBean;
import core2.maz.com.core2.features.analytics.GoogleAnalyaticHandler;
import core2.maz.com.core2.features.apprate.AppRatePreference;
import core2.maz.com.core2.features.purchases.PurchaseHelper;
import core2.maz.com.core2.features.tracking.MazReporting;
import core2.maz.com.core2.features.usersync.PurchaseSynUtils;
import core2.maz.com.core2.managers.MeteringManager;
import core2.maz.com.core2.managers.PersistentManager;
import core2.maz.com.core2.utills.AppUtils;
import core2.maz.com.core2.utills.asynctasks.FillNearestIssueToDuration;
import core2.maz.com.core2.utills.exception.CoreException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PurchasesUpdatedListener so that the client built in initialize, which registers this
 * instance with setListener(this), delivers the results of billing flows to onPurchasesUpdated.
 */
public class GooglePurchaseManager implements PurchasesUpdatedListener {
    public static final String TAG = "GooglePurchaseManager";
    /**
     * Shared by all static methods and null until initialize runs; each call to initialize
     * replaces it with a new client.
     */
    private static BillingClient billingClient;
    private Context context;
    /**
     * Set by startPurchase and consumed once by saveIapPurchaseResponse, which resets it to false
     * after sending purchases to the server.
     */
    private static boolean mIsShowInApp = false;
    private static String base64EncodedPublicKey;
    private static PurchaseHelper purchaseHelper;
    /**
     * The purchase callback does not carry the product type, so startPurchase stores it here for
     * handlePurchases to use; only the latest call's value is kept.
     */
    private static String purchaseType;
    private static boolean isIntentFromReact;

    /**
     * Returns true only when a client exists and its state is anything other than CONNECTED; a
     * null client or a connected one gives false.
     */
    public static boolean getBillingClientConnectionState() {
        if (billingClient != null && billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * Builds the client with pending purchases enabled and this object as the update listener,
     * then opens the connection asynchronously.
     */
    public void initialize(Context mContext, String base64PublicKey) {
        billingClient = BillingClient.newBuilder(mContext).enablePendingPurchases().setListener(this).build();
        context = mContext;
        base64EncodedPublicKey = base64PublicKey;
        purchaseHelper = PurchaseHelper.getInstance();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Once setup ends, owned purchases are restored only for users who have not
                // completed authentication, with an empty screen name (so no analytics event) and
                // no receipt upload; the setup result code is not checked first.
                if (!PersistentManager.isUserAuthenticationDone()) {
                    restorePurchases("", false);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /* Start the purchase transaction
     */
    public static boolean startPurchase(final Activity activity, String itemName, String purchaseType, String developerPayload, boolean isShowInApp, boolean isIntentFromReactApp) {
        // These statics are read later by the asynchronous purchase callback, so a second
        // startPurchase before the first completes changes what the first purchase is saved as.
        GooglePurchaseManager.purchaseType = purchaseType;
        mIsShowInApp = isShowInApp;
        isIntentFromReact = isIntentFromReactApp;
        List<String> skuList = new ArrayList<>();
        skuList.add(itemName);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(purchaseType);
        // Fetches details for the one SKU; the billing flow can only be launched with a SkuDetails
        // object from this query.
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {


                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            // Only the first returned detail is used, which matches the single SKU
                            // that was requested.
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(0))
                                        .build();
                                billingClient.launchBillingFlow(activity, billingFlowParams);
                            } else {
                                Log.d(TAG, "onSkuDetailsResponse: Purchase Item not Found");
                            }
                        } else {
                            Log.d(TAG, "onSkuDetailsResponse:  Error " + billingResult.getDebugMessage());
                        }
                    }
                });
        // Returns true whatever happens, because the query and flow finish later; failures only
        // show up in the log.
        return true;
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated: ResponseCode: " + billingResult.getResponseCode());
        // A successful flow is saved as the type stored by startPurchase, and the purchase is
        // acknowledged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases, purchaseType, true);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    handlePurchases(list, BillingClient.SkuType.INAPP, false);
                }
            });
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    handlePurchases(list, BillingClient.SkuType.SUBS, false);
                }
            });
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "onPurchasesUpdated: Purchase Canceled");
        } else {
            Log.d(TAG, "onPurchasesUpdated: Error " + billingResult.getDebugMessage());
        }
    }

    /**
     * Only PURCHASED entries are saved; PENDING and unspecified states are just logged and grant
     * nothing. The purchases list is iterated directly, so it must not be null.
     */
    void handlePurchases(List<Purchase> purchases, String purchaseType, boolean isAcknowledgePurchase) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Grant entitlement to the user.
                boolean signatureValid = GoogleSecurityFile.verifyPurchase(base64EncodedPublicKey, purchase.getOriginalJson(), purchase.getSignature());
                // A failed signature check returns from the whole method, so later purchases in
                // the same list are not processed.
                if (!signatureValid) {
                    // Invalid purchase
                    Log.d(TAG, "handlePurchases: Error : Invalid Purchase");
                    return;
                }
                // Acknowledgement is asynchronous and its result is only logged; the save below
                // runs at once and does not wait for it.
                if (isAcknowledgePurchase && !purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Log.d(TAG, "onAcknowledgePurchaseResponse: Failed to acknowledge purchase");
                            }
                        }
                    });
                }
                savePurchaseResponse(purchaseType, purchase);
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // Pending purchases are only logged until the transaction completes.
                Log.d(TAG, "handlePurchases: Purchase is Pending. Please complete Transaction");

            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                Log.d(TAG, "handlePurchases: Purchase Status Unknown");
            }
        }
    }
    /**
     * Sends the raw purchase JSON to the matching saver. A type that is neither INAPP nor SUBS, or
     * null, saves nothing, because equals is called on the constant.
     */
    private void savePurchaseResponse(String purchaseType, Purchase purchase) {
        if (BillingClient.SkuType.INAPP.equals(purchaseType)) {
            saveIapPurchaseResponse(purchase.getOriginalJson());
        } else if (BillingClient.SkuType.SUBS.equals(purchaseType)) {
            saveSubPurchaseResponse(purchase.getOriginalJson());
        }
    }

    /**
     * Restores in-app and subscription purchases from Google Play.
     */
    public static void restorePurchases(final String screenName, final boolean isReceipts) {

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // Only runs for a successful, non-empty result; an error or an empty list leaves
                // in-app entitlements as they are.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !AppUtils.isEmpty(list)) {
                    try {
                        if (!TextUtils.isEmpty(screenName)) {
                            GoogleAnalyaticHandler.logEventToGA("Purchases", "Restore Purchases" + " - " + screenName, "");
                        }

                        for (Purchase purchase : list) {
                            boolean signatureValid = GoogleSecurityFile.verifyPurchase(base64EncodedPublicKey, purchase.getOriginalJson(), purchase.getSignature());
                            if (!signatureValid) {
                                // An invalid signature exits the callback, skipping the rest of
                                // the list.
                                return;
                            }
                            if (AppConfig.IS_STAGING) {
                                Log.d(TAG, "onPurchaseHistoryResponseIap: " + purchase.getOriginalJson());
                            }
                            JSONObject jsonObject =
                                    new JSONObject(purchase.getOriginalJson());
                            // Builds the entitlement from just productId and purchaseTime; a
                            // missing key throws JSONException, which stops the loop at that
                            // purchase.
                            PurchaseBean purchaseBean = new PurchaseBean();
                            purchaseBean.setIap(true);
                            purchaseBean.setSkuCode(jsonObject.getString("productId"));
                            purchaseBean.setPurchaseDateTime(jsonObject.getLong("purchaseTime"));
                            PurchaseHelper.getInstance().insertEntitlement(purchaseBean);
                            MazReporting.sendActiveSubScriber();
                            if (isReceipts) {
                                PurchaseSynUtils.createRequestForSendReceiptOnServer(true,jsonObject.getString("purchaseToken"),jsonObject.getString("productId"));
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Unable to retrieve data from response");
                    }
                }
            }
        });
        // Unlike the in-app query, this callback can also reset subscription state when no valid
        // subscription is found.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // Set only after a purchase passes its signature check, so the reset at the end
                // runs only when no valid subscription was processed.
                boolean isSubFound = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !AppUtils.isEmpty(list)) {
                    try {
                        for (Purchase purchase : list) {
                            boolean signatureValid = GoogleSecurityFile.verifyPurchase(base64EncodedPublicKey, purchase.getOriginalJson(), purchase.getSignature());
                            if (!signatureValid) {
                                Log.d(TAG, "Error : Invalid Purchase: ");
                                return;
                            }
                            if (AppConfig.IS_STAGING) {
                                Log.d(TAG, "onPurchaseHistoryResponseSubs: " + purchase.getOriginalJson());
                            }
                            isSubFound = true;
                            // The public key is passed as null here, whereas
                            // saveSubPurchaseResponse passes base64EncodedPublicKey.
                            GooglePurchase googlePurchase = new GooglePurchase(purchase.getOriginalJson(), null);
                            purchaseHelper.insertGoogleAppPurchase(googlePurchase, true, false);
                            MazReporting.sendActiveSubScriber();
                            if (isReceipts) {
                                // Receipts from restored subscriptions are sent with false as the
                                // first argument, while the other receipt calls in this class pass
                                // true.
                                PurchaseSynUtils.createRequestForSendReceiptOnServer(false, googlePurchase.getToken(), googlePurchase.getSku());
                            }


                            if (!CachingManager.getAppFeed().isSubscriptionAllAccess()) {
                                // doInBackground is called directly, so it runs on the thread of
                                // this callback.
                                new FillNearestIssueToDuration(googlePurchase.getPurchaseTime()).doInBackground();
                            }
                        }
                    } catch (JSONException | CoreException e) {
                        Log.e(TAG, "Unable to retrieve data from response");
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && AppUtils.isEmpty(list) && PersistentManager.isUserAuthenticationDone()) {
                    PurchaseSynUtils.resetIsActiveForAllSubscriptionExceptPrintSub();
                }
                // If a signature fails, the callback has already returned, so this reset is never
                // reached in that case.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !isSubFound && !PersistentManager.isUserAuthenticationDone()) {
                    PurchaseSynUtils.resetIsActiveForAllSubscriptionExceptPrintSub();
                }

            }
        });

    }

    /**
     * Parses productId, purchaseTime and purchaseToken, stores the entitlement, logs analytics and
     * uploads the receipt. A JSONException at any step skips all of the remaining steps.
     */
    private void saveIapPurchaseResponse(String purchaseResponse) {
        try {
            JSONObject jsonObject = new JSONObject(purchaseResponse);
            String skuCode = jsonObject.getString("productId");
            long purchaseDate = jsonObject.getLong("purchaseTime");
            String token = jsonObject.getString("purchaseToken");

            PurchaseBean purchaseBean = new PurchaseBean();
            purchaseBean.setIap(true);
            purchaseBean.setSkuCode(skuCode);
            purchaseBean.setPurchaseDateTime(purchaseDate);

            purchaseHelper.insertEntitlement(purchaseBean);
            GoogleAnalyaticHandler.purchaseLogEvent(skuCode);
            MazReporting.sendActiveSubScriber();

            PurchaseSynUtils.createRequestForSendReceiptOnServer(true, token, skuCode);
            // The flag from startPurchase causes a single server sync and is then cleared, so
            // later purchases do not repeat it unless startPurchase sets it again.
            if (mIsShowInApp) {
                mIsShowInApp = false;
                purchaseHelper.sendPurchasesToMazServer();
            }

            // Clears the cached subscription check flag and the CTA cache so that later checks see
            // the new entitlement.
            AppConstants.isSubscritpionPurchasedChecked = false;
            MeteringManager.clearCtaCahce();
        } catch (JSONException e) {
            Log.d(TAG, "saveIapPurchaseResponse: " + e.toString());
        }
    }

    /**
     * Wraps the response in GooglePurchase with the public key, then records, logs and uploads it.
     * A JSONException or CoreException from any step stops everything after it, including the
     * app-rate flag.
     */
    private void saveSubPurchaseResponse(String purchaseResponse) {
        try {
            GooglePurchase gPurchase = new GooglePurchase(purchaseResponse, base64EncodedPublicKey);
            purchaseHelper.insertGoogleAppPurchase(gPurchase, true, true);
            GoogleAnalyaticHandler.subscriptionLogEvent(gPurchase.getSku(), isIntentFromReact);
            // Parsed a second time only to read purchaseToken and productId for the receipt
            // upload.
            JSONObject jsonObject = new JSONObject(purchaseResponse);
            MazReporting.sendActiveSubScriber();
            PurchaseSynUtils.createRequestForSendReceiptOnServer(true, jsonObject.getString("purchaseToken"), jsonObject.getString("productId"));
            MeteringManager.clearCtaCahce();
            // The nearest-issue fill only runs when the app feed does not grant all-access
            // subscriptions; it runs synchronously here as well.
            if (!CachingManager.getAppFeed().isSubscriptionAllAccess()) {
                new FillNearestIssueToDuration(gPurchase.getPurchaseTime()).doInBackground();
            }

            AppRatePreference.setIsSubscriptionPurchase(true);

        } catch (JSONException | CoreException e) {
            Log.d(TAG, "saveSubPurchaseResponse: " + e.toString());
        }
    }

    /**
     * Fetches store details for the given SKUs and caches each product's formatted price under its
     * productId; an error or a null list caches nothing.
     */
    public static void getPurchaseDetail(ArrayList<String> skuList, String purchaseType) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(purchaseType);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null) {

                            try {
                                // A JSONException partway through leaves the prices cached before
                                // it in place and skips the rest.
                                if (!skuDetailsList.isEmpty()) {
                                    for (SkuDetails skuDetails : skuDetailsList) {

                                        JSONObject jsonObject = new JSONObject(skuDetails.getOriginalJson());
                                        String price = jsonObject.getString("price");
                                        String productId = jsonObject.getString("productId");
                                        jsonObject.getString("description");
                                        CachingManager.setPriceList(productId, price);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Guards against endConnection being called before initialize.
     */
    public static void endConnection() {
        if (billingClient != null)
            billingClient.endConnection();
    }

}
