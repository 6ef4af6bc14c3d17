/*
 * Records in a static flag whether a subscription was purchased, set through its one setter.
 */
package core2.maz.com.core2.features.apprate;

public class AppRatePreference {
    private static boolean isSubscriptionPurchase;

    public static void setIsSubscriptionPurchase(boolean isSubscriptionPurchase) {
        AppRatePreference.isSubscriptionPurchase = isSubscriptionPurchase;
    }
}
