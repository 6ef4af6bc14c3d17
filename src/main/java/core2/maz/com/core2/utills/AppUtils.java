/*
 * A null-safe list check and a fire-and-forget JSON POST. postJson returns at once and queues the
 * request on one background thread, so requests go out one at a time in call order; the response
 * code is only logged, and any exception is caught and logged.
 */
package core2.maz.com.core2.utills;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AppUtils {
    private static final String TAG = "AppUtils";
    private static final ExecutorService postExecutor = Executors.newSingleThreadExecutor();

    /**
     * True for null as well as for an empty list.
     */
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /** POSTs the JSON body to the URL on a background thread, in the order of the calls. */
    public static void postJson(final String url, final JSONObject body) {
        postExecutor.execute(() -> {
            try {
                // The URL is parsed on the worker thread, so a malformed one ends as a logged
                // error, not an exception to the caller.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                Log.d(TAG, "postJson: " + url + " answered " + connection.getResponseCode());
                connection.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "postJson: " + url + " failed: " + e);
            }
        });
    }
}
