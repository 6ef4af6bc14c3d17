package core2.maz.com.core2.constants;

/**
 * Read whenever a request URL is built, so set them before any request.
 */
public class AppConfig {
    public static final boolean IS_STAGING = false;
    /** The app's server, ending in "/"; purchases, receipts and subscriber reports go here. */
    public static String baseUrl = "";
    /** Where analytics events are sent. */
    public static String analyticsUrl = "";
}
