package core2.maz.com.core2.managers;

import java.util.HashMap;

public class MeteringManager {
    /** Call-to-action state kept for metered content, keyed by content id. */
    private static final HashMap<String, String> ctaCache = new HashMap<>();

    public static void clearCtaCahce() {
        // Empties every entry; the map object itself is kept.
        ctaCache.clear();
    }
}
