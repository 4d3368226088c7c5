/*
 * Builds the parameter maps for keyboard update events and logs them through EventTracker. The
 * prompt type is the category, and show, click or apply_anyway is the action.
 */
package app.theme.main.tracking;

import app.base.analytics.EventTracker;
import app.plugin.tracking.EventData;

import com.bralerix.plugin.manager.App;

/**
 * Tracks the keyboard update prompts: type is the prompt ("update"), place where it is shown.
 */
public class UpdateTracker {

    public static void trackShow(String type, String place, String channel) {
        EventTracker.logEvent(App.getAppContext(), type, "show", params(place, channel));
    }

    public static void trackClick(String type, String place, String channel) {
        EventTracker.logEvent(App.getAppContext(), type, "click", params(place, channel));
    }

    /**
     * This event has no place, so only the channel is sent.
     */
    public static void trackApplyAnyway(String type, String channel) {
        EventData.EventParams params = new EventData.EventParams();
        params.put("channel", channel);
        EventTracker.logEvent(App.getAppContext(), type, "apply_anyway", params);
    }

    /**
     * Place is put before channel, and EventParams keeps that order in the logged text.
     */
    private static EventData.EventParams params(String place, String channel) {
        EventData.EventParams params = new EventData.EventParams();
        params.put("place", place);
        params.put("channel", channel);
        return params;
    }
}
