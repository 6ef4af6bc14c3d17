package core2.maz.com.core2.data.model;

import java.util.LinkedHashMap;

public class AppFeed {
    private boolean subscriptionAllAccess;
    /** The issues on sale: product id to publish time in milliseconds. */
    private final LinkedHashMap<String, Long> issues = new LinkedHashMap<>();

    public boolean isSubscriptionAllAccess() {
        return subscriptionAllAccess;
    }

    public void setSubscriptionAllAccess(boolean subscriptionAllAccess) {
        this.subscriptionAllAccess = subscriptionAllAccess;
    }

    /**
     * Returns the live map that callers fill directly; its insertion order settles ties in
     * FillNearestIssueToDuration, where the earlier issue wins.
     */
    public LinkedHashMap<String, Long> getIssues() {
        return issues;
    }
}
