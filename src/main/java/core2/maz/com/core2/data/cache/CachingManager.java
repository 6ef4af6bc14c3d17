/*
 * Process-wide cache of the app feed and of product prices; both live in static fields, so every
 * caller shares one feed and one price map.
 */
package core2.maz.com.core2.data.cache;

import core2.maz.com.core2.data.model.AppFeed;

import java.util.HashMap;

public class CachingManager {
    private static AppFeed appFeed = new AppFeed();
    private static final HashMap<String, String> priceList = new HashMap<>();

    public static AppFeed getAppFeed() {
        return appFeed;
    }

    public static void setAppFeed(AppFeed feed) {
        appFeed = feed;
    }

    public static HashMap<String, String> getPriceList() {
        return priceList;
    }

    /**
     * A later price for the same product id replaces the earlier one.
     */
    public static void setPriceList(String productId, String price) {
        priceList.put(productId, price);
    }
}
