/*
 * Keeps entitlements in the list held by PurchaseSynUtils and reports that list to the app's
 * server. Play subscriptions enter through insertGoogleAppPurchase, which builds a PurchaseBean,
 * stores it through insertEntitlement and, for a new purchase, posts all stored records to baseUrl
 * + "purchases". insertEntitlement and sendPurchasesToMazServer are synchronized, so on the
 * instance from getInstance a replace and a send never overlap.
 */
package core2.maz.com.core2.features.purchases;

import core2.maz.com.core2.constants.AppConfig;
import core2.maz.com.core2.data.model.GooglePurchase;
import core2.maz.com.core2.data.model.PurchaseBean;
import core2.maz.com.core2.features.usersync.PurchaseSynUtils;
import core2.maz.com.core2.utills.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** The entitlement store: one record for each SKU, kept in PurchaseSynUtils. */
public class PurchaseHelper {
    private static final PurchaseHelper instance = new PurchaseHelper();

    public static PurchaseHelper getInstance() {
        return instance;
    }

    /** Stores the entitlement, replacing any record with the same SKU code. */
    public synchronized void insertEntitlement(PurchaseBean purchaseBean) {
        // The list is made on first use and handed to PurchaseSynUtils, so later readers get this
        // same object.
        ArrayList<PurchaseBean> records = PurchaseSynUtils.getPurchasedStoredRecords();
        if (records == null) {
            records = new ArrayList<>();
            PurchaseSynUtils.setPurchasedStoredRecords(records);
        }
        // Matching is by equals on the SKU code; e.g. stored [plan_month, issue_1] plus a new
        // plan_month gives [issue_1, plan_month], the newcomer going to the end.
        records.removeIf(record -> record.getSkuCode().equals(purchaseBean.getSkuCode()));
        records.add(purchaseBean);
    }

    /** Stores a subscription; a new purchase is also sent to the app's server. */
    public void insertGoogleAppPurchase(GooglePurchase googlePurchase, boolean isActive, boolean isNewPurchase) {
        PurchaseBean purchaseBean = new PurchaseBean();
        purchaseBean.setIap(false);
        purchaseBean.setSkuCode(googlePurchase.getSku());
        purchaseBean.setPurchaseDateTime(googlePurchase.getPurchaseTime());
        purchaseBean.setActive(isActive);
        insertEntitlement(purchaseBean);
        if (isNewPurchase) {
            // Sends the whole stored list, not just this purchase.
            sendPurchasesToMazServer();
        }
    }

    /** POSTs every stored record to the app's server. */
    public synchronized void sendPurchasesToMazServer() {
        List<Map<String, Object>> purchases = new ArrayList<>();
        ArrayList<PurchaseBean> records = PurchaseSynUtils.getPurchasedStoredRecords();
        if (records != null) {
            for (PurchaseBean record : records) {
                purchases.add(Map.of("skuCode", record.getSkuCode(), "iap", record.isIap(),
                        "purchaseDateTime", record.getPurchaseDateTime(), "active", record.isActive(),
                        "printSub", record.isPrintSub()));
            }
        }
        // When nothing is stored yet, an empty purchases array is still posted.
        AppUtils.postJson(AppConfig.baseUrl + "purchases", new JSONObject(Map.of("purchases", purchases)));
    }
}
