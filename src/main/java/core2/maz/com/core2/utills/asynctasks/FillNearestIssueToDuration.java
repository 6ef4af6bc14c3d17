/*
 * Reads the feed cached in CachingManager when it runs, picks the issue published closest to
 * purchaseTime and stores it through PurchaseHelper with iap true.
 */
package core2.maz.com.core2.utills.asynctasks;

import android.os.AsyncTask;

import core2.maz.com.core2.data.cache.CachingManager;
import core2.maz.com.core2.data.model.PurchaseBean;
import core2.maz.com.core2.features.purchases.PurchaseHelper;

import java.util.Map;

/** Entitles the feed issue published nearest to the purchase time. */
public class FillNearestIssueToDuration extends AsyncTask<Void, Void, Void> {
    private final long purchaseTime;

    public FillNearestIssueToDuration(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    @Override
    public Void doInBackground(Void... voids) {
        String nearestIssue = null;
        long nearestDistance = Long.MAX_VALUE;
        for (Map.Entry<String, Long> issue : CachingManager.getAppFeed().getIssues().entrySet()) {
            long distance = Math.abs(issue.getValue() - purchaseTime);
            // With purchaseTime 1000, issues at 100 and 1950 are 900 and 950 away, so the one at
            // 100 is kept; on a tie, strict < keeps whichever comes first in feed order.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestIssue = issue.getKey();
            }
        }
        // An empty feed stores nothing.
        if (nearestIssue != null) {
            PurchaseBean purchaseBean = new PurchaseBean();
            purchaseBean.setIap(true);
            purchaseBean.setSkuCode(nearestIssue);
            // Keeps the purchase time, not the issue's publish time.
            purchaseBean.setPurchaseDateTime(purchaseTime);
            PurchaseHelper.getInstance().insertEntitlement(purchaseBean);
        }
        return null;
    }
}
