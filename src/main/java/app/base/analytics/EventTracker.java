package app.base.analytics;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import app.plugin.tracking.EventData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service, which can't be reached here: each event is written as one
 * log line (tag "EventTracker"). Until the privacy dialog has been answered (default prefs
 * "isAgree"), events wait in memory; flush() writes them out.
 */
public class EventTracker {
    private static final String TAG = "EventTracker";
    /**
     * Lines logged before the privacy answer. Every method that touches it is synchronized, so the
     * class lock guards it.
     */
    private static final List<String> pending = new ArrayList<>();

    public static void init(Context context, String key, String secret) {
        Log.i(TAG, "init " + key);
    }

    public static void logEvent(Context context, String category, String action) {
        logEventWithExtras(context, category, action, null, null);
    }

    public static void logEvent(Context context, String category, String action, EventData.EventParams params) {
        logEventWithExtras(context, category, action, null, params);
    }

    public static synchronized void logEventWithExtras(Context context, String category, String action,
                                                       String extra, EventData.EventParams params) {
        String line = "category=" + category + " action=" + action + " extra=" + extra + " params=" + params;
        // Consent is read again on every event, so a later answer applies at once. Lines already
        // held still need flush().
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isAgree", false)) {
            Log.i(TAG, line);
        } else {
            pending.add(line);
        }
    }

    /**
     * Writes out the events held while the privacy dialog was unanswered.
     */
    public static synchronized void flush() {
        for (String line : pending) {
            Log.i(TAG, line);
        }
        // Cleared after writing, so a second flush() does not log the same lines twice.
        pending.clear();
    }
}
