// Host fix, not app code: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class,
// which android-all 15 lacks; without it WallpaperManager can't load under the host.
package android.app.wallpaper;

/**
 * Needs no members; the class only has to be loadable.
 */
public final class WallpaperDescription {
}
