/*
 * Collects the SKU codes of stored records whose active flag is set and posts them as a skus array
 * to baseUrl + "activeSubscriber".
 */
package core2.maz.com.core2.features.tracking;

import core2.maz.com.core2.constants.AppConfig;
import core2.maz.com.core2.data.model.PurchaseBean;
import core2.maz.com.core2.features.usersync.PurchaseSynUtils;
import core2.maz.com.core2.utills.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MazReporting {
    /** Reports the SKUs of the active stored records to the app's server. */
    public static void sendActiveSubScriber() {
        List<String> skus = new ArrayList<>();
        ArrayList<PurchaseBean> records = PurchaseSynUtils.getPurchasedStoredRecords();
        // A null list, meaning nothing stored yet, still posts an empty array.
        if (records != null) {
            for (PurchaseBean record : records) {
                // Issue records count too: only the active flag is checked.
                if (record.isActive()) {
                    skus.add(record.getSkuCode());
                }
            }
        }
        AppUtils.postJson(AppConfig.baseUrl + "activeSubscriber", new JSONObject(Map.of("skus", skus)));
    }
}
