/*
 * Tests the Play purchase flow under Robolectric through GooglePurchaseManager, the BillingClient
 * catalogue and an AppServerStub that collects posted requests. setUp resets the shared statics
 * the tests rely on (billing catalogue and owned purchases, stored records, authentication flag,
 * feed) and initializes the manager again. Results are read from the stored records, from
 * ShadowLog lines under the manager's tag and from requests taken from the server with next().
 */
package core2.maz.com.core2.features.purchases.google;

import static org.junit.Assert.*;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import core2.maz.com.core2.constants.AppConfig;
import core2.maz.com.core2.constants.SubscriptionHelperKt;
import core2.maz.com.core2.data.cache.CachingManager;
import core2.maz.com.core2.data.model.AppFeed;
import core2.maz.com.core2.data.model.GooglePurchase;
import core2.maz.com.core2.data.model.PurchaseBean;
import core2.maz.com.core2.features.purchases.PurchaseHelper;
import core2.maz.com.core2.features.usersync.PurchaseSynUtils;
import core2.maz.com.core2.managers.PersistentManager;
import core2.maz.com.core2.utills.asynctasks.FillNearestIssueToDuration;
import core2.maz.com.core2.utills.exception.CoreException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubserver.AppServerStub;

@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseManagerTest {
    private static final String ISSUE_JSON = "{\"productId\":\"issue_1\",\"type\":\"inapp\",\"price\":\"$1.99\",\"description\":\"Issue 1\"}";
    private static final String PLAN_JSON = "{\"productId\":\"plan_month\",\"type\":\"subs\",\"price\":\"$4.99\",\"description\":\"Monthly\"}";
    private static final String PURCHASE_JSON = "{\"productId\":\"issue_1\",\"purchaseToken\":\"token-1\",\"purchaseTime\":1000}";
    /**
     * A fixed signature; with the key set in setUp the purchase check refuses it, as the purchase
     * tests expect.
     */
    private static final String SIGNATURE = "c2lnbmF0dXJl";
    private AppServerStub server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new AppServerStub(0);
        // Each test gets a fresh server, and posts read these URLs when made, so they all reach
        // it.
        AppConfig.baseUrl = server.url();
        AppConfig.analyticsUrl = server.url() + "collect";
        // The billing catalogue, owned purchases and paid answer are static, so tests would
        // otherwise see each other's purchases.
        BillingClient.reset();
        BillingClient.addProduct(ISSUE_JSON);
        BillingClient.addProduct(PLAN_JSON);
        // Null lets the tests tell nothing stored apart from an empty list; the first
        // insertEntitlement then creates a new one.
        PurchaseSynUtils.setPurchasedStoredRecords(null);
        PersistentManager.setUserAuthenticationDone(false);
        CachingManager.setAppFeed(new AppFeed());
        activity = Robolectric.buildActivity(Activity.class).get();
        new GooglePurchaseManager().initialize(activity, "app-public-key");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Stores the bean through insertEntitlement and returns the same object, so a test can see
     * flags that other code changes on the stored record.
     */
    private static PurchaseBean record(String sku, boolean iap, boolean printSub) {
        PurchaseBean bean = new PurchaseBean();
        bean.setSkuCode(sku);
        bean.setIap(iap);
        bean.setPrintSub(printSub);
        PurchaseHelper.getInstance().insertEntitlement(bean);
        return bean;
    }

    private void buyIssue() {
        GooglePurchaseManager.startPurchase(activity, "issue_1", BillingClient.SkuType.INAPP, "", false, false);
    }

    private static String logs() {
        return ShadowLog.getLogsForTag(GooglePurchaseManager.TAG).toString();
    }

    @Test
    public void initializeRestoresSignedOutUserMarkingSubscriptionsInactiveButPrint() {
        PurchaseBean plan = record("plan_month", false, false);
        PurchaseBean print = record("print_plan", false, true);
        PurchaseBean issue = record("issue_1", true, false);
        // Initialize runs again now that records exist and the user is not authenticated; only the
        // plain subscription should lose active.
        new GooglePurchaseManager().initialize(activity, "app-public-key");
        assertFalse(plan.isActive());
        assertTrue(print.isActive());
        assertTrue(issue.isActive());
    }

    @Test
    public void connectionStateIsNotConnectedOnlyAfterEndConnection() {
        // False while connected and true after endConnection, so the method reads as not
        // connected.
        assertFalse(GooglePurchaseManager.getBillingClientConnectionState());
        GooglePurchaseManager.endConnection();
        assertTrue(GooglePurchaseManager.getBillingClientConnectionState());
    }

    @Test
    public void purchaseDetailCachesPriceOfEachProductOfTheType() {
        // Asked as SUBS, only plan_month matches its type, so issue_1 gets no price.
        GooglePurchaseManager.getPurchaseDetail(new ArrayList<>(List.of("issue_1", "plan_month")), BillingClient.SkuType.SUBS);
        assertEquals("$4.99", CachingManager.getPriceList().get("plan_month"));
        assertNull(CachingManager.getPriceList().get("issue_1"));
    }

    @Test
    public void purchaseUnpaidOrUnverifiedStoresNothingAndOwnedItemIsQueriedAgain() throws Exception {
        buyIssue();
        assertTrue(logs().contains("onPurchasesUpdated: Purchase Canceled"));

        Purchase paid = new Purchase(PURCHASE_JSON, SIGNATURE);
        BillingClient.setPaidAnswer(paid);
        buyIssue();
        assertTrue(logs().contains("handlePurchases: Error : Invalid Purchase"));
        // The signature check fails, so the purchase is neither acknowledged nor stored.
        assertFalse(paid.isAcknowledged());
        assertNull(PurchaseSynUtils.getPurchasedStoredRecords());

        // issue_1 is owned now, so the flow answers ITEM_ALREADY_OWNED and the manager is expected
        // to check the owned purchases again.
        buyIssue();
        assertTrue(logs().contains("onPurchasesUpdated: ResponseCode: " + BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED));
        // split yields one more piece than matches: 3 pieces mean Invalid Purchase was logged
        // twice, once after paying and once on the recheck.
        assertEquals(3, logs().split("Invalid Purchase").length);
        assertNull(PurchaseSynUtils.getPurchasedStoredRecords());
    }

    @Test
    public void restoreLogsScreenAndMarksSubscriptionsInactiveWhenNoneFound() throws Exception {
        BillingClient.setPaidAnswer(new Purchase(PURCHASE_JSON, SIGNATURE));
        buyIssue();
        // The paid issue still fails the check; with the user authenticated, a stored plan is
        // added before restoring.
        PersistentManager.setUserAuthenticationDone(true);
        PurchaseBean plan = record("plan_month", false, false);

        GooglePurchaseManager.restorePurchases("Settings", true);
        // next() returns the next request received, which the checks read as path, a space, then
        // body.
        String event = server.next();
        assertTrue(event.startsWith("/collect ") && event.contains("\"action\":\"Restore Purchases - Settings\""));
        // Only the plan record is stored, and restore finding no valid subscription marks it
        // inactive.
        assertEquals(1, PurchaseSynUtils.getPurchasedStoredRecords().size());
        assertFalse(plan.isActive());
    }

    @Test
    public void removeSubscriptionDataDropsEveryRecordOfTheSku() {
        // With no stored list, an empty list comes back rather than null.
        assertTrue(SubscriptionHelperKt.removeSubscriptionData("plan_month").isEmpty());
        record("plan_month", false, false);
        record("issue_1", true, false);
        ArrayList<PurchaseBean> left = SubscriptionHelperKt.removeSubscriptionData("plan_month");
        assertEquals(1, left.size());
        assertEquals("issue_1", left.get(0).getSkuCode());
        // The stored list still holds both: the call returns a filtered list.
        assertEquals(2, PurchaseSynUtils.getPurchasedStoredRecords().size());
    }

    @Test
    public void storeKeepsOneRecordPerSkuAndSendsNewSubscriptionWithReceipt() throws Exception {
        record("plan_month", false, false);
        // A null key skips the key check; the incoming plan_month, with purchaseTime 1000,
        // replaces the one stored above.
        PurchaseHelper.getInstance().insertGoogleAppPurchase(new GooglePurchase(PURCHASE_JSON.replace("issue_1", "plan_month"), null), true, true);
        assertEquals(1, PurchaseSynUtils.getPurchasedStoredRecords().size());
        assertEquals(1000, PurchaseSynUtils.getPurchasedStoredRecords().get(0).getPurchaseDateTime());
        // isNewPurchase is true, so all records are posted to /purchases.
        String sync = server.next();
        assertTrue(sync.startsWith("/purchases ") && sync.contains("\"skuCode\":\"plan_month\""));

        PurchaseSynUtils.createRequestForSendReceiptOnServer(false, "token-1", "plan_month");
        String receipt = server.next();
        assertTrue(receipt.startsWith("/receipt ") && receipt.contains("\"isIap\":false") && receipt.contains("\"purchaseToken\":\"token-1\""));
    }

    @Test
    public void nearestIssueToPurchaseTimeIsEntitled() {
        CachingManager.getAppFeed().getIssues().put("issue_near", 100L);
        CachingManager.getAppFeed().getIssues().put("issue_late", 1950L);
        // Distances to 1000 are 900 and 950, so issue_near is chosen; calling doInBackground
        // directly runs the scan on the test thread.
        new FillNearestIssueToDuration(1000).doInBackground();
        assertEquals("issue_near", PurchaseSynUtils.getPurchasedStoredRecords().get(0).getSkuCode());
        assertEquals(1, PurchaseSynUtils.getPurchasedStoredRecords().size());
    }

    @Test
    public void purchaseCheckRefusesMissingDataAndUnreadableKey() throws Exception {
        assertFalse(GoogleSecurityFile.verifyPurchase("", PURCHASE_JSON, SIGNATURE));
        // A key the tests expect not to parse: verifyPurchase turns that into false, while
        // GooglePurchase wraps it in CoreException.
        assertFalse(GoogleSecurityFile.verifyPurchase("bm90IGEga2V5", PURCHASE_JSON, SIGNATURE));
        assertThrows(CoreException.class, () -> new GooglePurchase(PURCHASE_JSON, "bm90IGEga2V5"));
        assertEquals("token-1", new GooglePurchase(PURCHASE_JSON, null).getToken());
    }
}
