/*
 * The record list is the one store that PurchaseHelper fills and MazReporting reads; it stays null
 * until setPurchasedStoredRecords or the first insertEntitlement creates it. Receipts go straight
 * to baseUrl + "receipt" without touching the list.
 */
package core2.maz.com.core2.features.usersync;

import core2.maz.com.core2.constants.AppConfig;
import core2.maz.com.core2.data.model.PurchaseBean;
import core2.maz.com.core2.utills.AppUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/** Holds the stored purchase records and sends receipts to the app's server. */
public class PurchaseSynUtils {
    private static ArrayList<PurchaseBean> purchasedStoredRecords;

    /** The stored records, or null while nothing has been stored. */
    public static ArrayList<PurchaseBean> getPurchasedStoredRecords() {
        return purchasedStoredRecords;
    }

    /**
     * Replaces the list itself; null empties the store, as the tests do before each case.
     */
    public static void setPurchasedStoredRecords(ArrayList<PurchaseBean> records) {
        purchasedStoredRecords = records;
    }

    public static void createRequestForSendReceiptOnServer(boolean isIap, String purchaseToken, String productId) {
        AppUtils.postJson(AppConfig.baseUrl + "receipt", new JSONObject(Map.of(
                "isIap", isIap, "purchaseToken", purchaseToken, "productId", productId)));
    }

    public static void resetIsActiveForAllSubscriptionExceptPrintSub() {
        if (purchasedStoredRecords == null) {
            return;
        }
        for (PurchaseBean record : purchasedStoredRecords) {
            // Only subscriptions that are neither iap nor printSub lose active; e.g. plan_month
            // goes inactive while print_plan and issue_1 keep their state.
            if (!record.isIap() && !record.isPrintSub()) {
                record.setActive(false);
            }
        }
    }
}
