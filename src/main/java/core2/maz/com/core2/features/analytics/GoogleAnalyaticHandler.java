/*
 * Posts analytics events as JSON with category, action and label to AppConfig.analyticsUrl,
 * through the AppUtils.postJson queue.
 */
package core2.maz.com.core2.features.analytics;

import core2.maz.com.core2.constants.AppConfig;
import core2.maz.com.core2.utills.AppUtils;

import java.util.Map;

import org.json.JSONObject;

public class GoogleAnalyaticHandler {
    public static void logEventToGA(String category, String action, String label) {
        // Map.of rejects null values, so a null argument throws NullPointerException here before
        // anything is queued.
        AppUtils.postJson(AppConfig.analyticsUrl, new JSONObject(Map.of(
                "category", category, "action", action, "label", label)));
    }

    public static void purchaseLogEvent(String sku) {
        logEventToGA("Purchases", "In-App Purchase", sku);
    }

    public static void subscriptionLogEvent(String sku, boolean isFromReact) {
        logEventToGA("Purchases", isFromReact ? "Subscription - React" : "Subscription", sku);
    }
}
