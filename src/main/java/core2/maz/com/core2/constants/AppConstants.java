/*
 * Holds one process-wide flag in a static field, false at start.
 */
package core2.maz.com.core2.constants;

public class AppConstants {
    public static boolean isSubscritpionPurchasedChecked = false;
}
