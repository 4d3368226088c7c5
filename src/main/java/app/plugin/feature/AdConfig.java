package app.plugin.feature;

/**
 * A plain static field with no locking. It defaults to true.
 */
public class AdConfig {
    /**
     * When false, no ad is loaded or shown.
     */
    public static boolean enabled = true;
}
