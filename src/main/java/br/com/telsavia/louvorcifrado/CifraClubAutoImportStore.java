package br.com.telsavia.louvorcifrado;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue lives only in memory and is lost when the process dies. The legacy preferences are
 * only ever cleared.
 */
final class CifraClubAutoImportStore {
    private static final String LEGACY_PREFERENCES = "cifra_club_auto_import";
    private static final int MAX_PENDING = 12;
    private static final long REPEAT_WINDOW_MS = 30L * 60L * 1000L;

    private static final Object LOCK = new Object();
    private static final ArrayDeque<JSONObject> queue = new ArrayDeque<>();
    private static String lastSourceUrl = "";
    private static long lastDetectedAt;

    private CifraClubAutoImportStore() {
    }

    static void clearLegacyStorage(Context context) {
        context.getSharedPreferences(LEGACY_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    static boolean enqueue(String sourceUrl, String title, String artist) {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            // Only the most recently enqueued URL is suppressed for 30 minutes, even after it has
            // been acknowledged. An older URL is accepted again once it leaves the queue.
            if (sourceUrl.equals(lastSourceUrl) && now - lastDetectedAt < REPEAT_WINDOW_MS) {
                return false;
            }

            // A URL that is still pending is never added twice, however old it is.
            for (JSONObject current : queue) {
                if (sourceUrl.equals(current.optString("sourceUrl"))) {
                    return false;
                }
            }

            JSONObject object = new JSONObject();
            try {
                object.put("id", UUID.randomUUID().toString());
                object.put("sourceUrl", sourceUrl);
                object.put("detectedAt", now);
                if (title != null && !title.trim().isEmpty()) {
                    object.put("title", title);
                }
                if (artist != null && !artist.trim().isEmpty()) {
                    object.put("artist", artist);
                }
            } catch (JSONException ignored) {
                return false;
            }

            // At most 12 entries are kept; the oldest pending ones are dropped without notice.
            while (queue.size() >= MAX_PENDING) {
                queue.removeFirst();
            }

            queue.addLast(object);
            lastSourceUrl = sourceUrl;
            lastDetectedAt = now;
            return true;
        }
    }

    static JSONArray pending() {
        synchronized (LOCK) {
            JSONArray values = new JSONArray();
            for (JSONObject item : queue) {
                values.put(item);
            }
            return values;
        }
    }

    static int pendingCount() {
        synchronized (LOCK) {
            return queue.size();
        }
    }

    static void acknowledge(String id) {
        synchronized (LOCK) {
            // Removal is by id, and an unknown id changes nothing.
            queue.removeIf(item -> id.equals(item.optString("id")));
        }
    }
}
