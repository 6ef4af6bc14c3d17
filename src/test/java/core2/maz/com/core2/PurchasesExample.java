/*
 * Walks the purchase flow once under Robolectric and prints each step without asserting anything.
 * The steps share static state in BillingClient, CachingManager and PurchaseSynUtils, so each one
 * depends on the steps before it.
 */
package core2.maz.com.core2;

import static core2.maz.com.core2.features.purchases.google.GooglePurchaseManager.*;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import core2.maz.com.core2.constants.AppConfig;
import core2.maz.com.core2.constants.SubscriptionHelperKt;
import core2.maz.com.core2.data.cache.CachingManager;
import core2.maz.com.core2.data.model.PurchaseBean;
import core2.maz.com.core2.features.purchases.PurchaseHelper;
import core2.maz.com.core2.features.purchases.google.GooglePurchaseManager;
import core2.maz.com.core2.features.usersync.PurchaseSynUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.AppServerStub;

/** Plays the app's screens once, printing each step (README: the example). */
@RunWith(RobolectricTestRunner.class)
public class PurchasesExample {
    @Test
    public void run() throws Exception {
        AppServerStub server = new AppServerStub(0);
        // The URLs are read at each post, so they must point at the server before any step that
        // posts.
        AppConfig.baseUrl = server.url();
        AppConfig.analyticsUrl = server.url() + "collect";
        System.out.println("1. App server stand-in at " + server.url());
        BillingClient.addProduct("{\"productId\":\"issue_1\",\"type\":\"inapp\",\"price\":\"$1.99\",\"description\":\"Issue 1\"}");
        BillingClient.addProduct("{\"productId\":\"plan_month\",\"type\":\"subs\",\"price\":\"$4.99\",\"description\":\"Monthly\"}");
        System.out.println("2. Catalogue: issue_1 (inapp), plan_month (subs)");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app's public key goes here; the example has none, so the purchase check refuses every purchase.
        new GooglePurchaseManager().initialize(activity, "");
        System.out.println("3. Initialized; not connected: " + getBillingClientConnectionState());
        // Each query asks for one type and only products of that type answer, so two calls are
        // needed to price both products.
        getPurchaseDetail(new ArrayList<>(List.of("issue_1")), BillingClient.SkuType.INAPP);
        getPurchaseDetail(new ArrayList<>(List.of("plan_month")), BillingClient.SkuType.SUBS);
        System.out.println("4. Prices cached: " + CachingManager.getPriceList());
        // No paid answer was set, so the billing client reports the purchase as canceled and the
        // suite expects nothing stored.
        startPurchase(activity, "issue_1", BillingClient.SkuType.INAPP, "", false, false);
        System.out.println("5. Bought issue_1, answered unpaid; stored: " + PurchaseSynUtils.getPurchasedStoredRecords());
        // The first argument names the screen in the analytics action, as the suite's restore test
        // shows with Settings.
        restorePurchases("Example", false);
        System.out.println("6. Restored; stored: " + PurchaseSynUtils.getPurchasedStoredRecords());
        for (String sku : List.of("issue_1", "plan_month")) {
            // Beans with only a SKU set: iap and printSub false, active true.
            PurchaseBean bean = new PurchaseBean();
            bean.setSkuCode(sku);
            PurchaseHelper.getInstance().insertEntitlement(bean);
        }
        // The call returns the records other than plan_month while, per the suite, the stored list
        // stays unchanged, so issue_1 is the first left.
        PurchaseBean left = SubscriptionHelperKt.removeSubscriptionData("plan_month").get(0);
        System.out.println("7. Stored issue_1 and plan_month; removeSubscriptionData(plan_month) leaves " + left.getSkuCode());
        endConnection();
        System.out.println("8. Connection ended; not connected: " + getBillingClientConnectionState());
        server.stop();
    }
}
