/*
 * A stored entitlement: SKU code, purchase time and three flags. FillNearestIssueToDuration stores
 * issue records with iap true, PurchaseHelper stores Play subscriptions with iap false, and
 * PurchaseSynUtils clears active on records that are neither iap nor printSub.
 */
package core2.maz.com.core2.data.model;

public class PurchaseBean {
    private boolean iap;
    private String skuCode;
    private long purchaseDateTime;
    /** A stored purchase is active until it is marked otherwise. */
    private boolean active = true;
    /**
     * Records with this set keep active through resetIsActiveForAllSubscriptionExceptPrintSub.
     */
    private boolean printSub;

    public boolean isIap() {
        return iap;
    }

    public void setIap(boolean iap) {
        this.iap = iap;
    }

    public String getSkuCode() {
        return skuCode;
    }

    public void setSkuCode(String skuCode) {
        this.skuCode = skuCode;
    }

    public long getPurchaseDateTime() {
        return purchaseDateTime;
    }

    public void setPurchaseDateTime(long purchaseDateTime) {
        this.purchaseDateTime = purchaseDateTime;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPrintSub() {
        return printSub;
    }

    public void setPrintSub(boolean printSub) {
        this.printSub = printSub;
    }
}
