package app.plugin.sdk.common.settings;

/**
 * A plain static field that is never saved, so it resets when the process restarts.
 */
public class UserSettings {
    /**
     * The user's answer to the privacy dialog.
     */
    public static boolean privacyAccepted;
}
