package app.ads.loader;

/**
 * Ad placements; the ordinal indexes the remote config values.
 */
public enum AdPlacement {
    /**
     * New constants go last, since adding or reordering them shifts the ordinals that index the
     * remote config values.
     */
    Native_Theme_Apply
}
