package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this SDK 36 type, which SDK 35 lacks; without it the
 * shadow's methods can't be listed and WallpaperManager can't load under the test host.
 */
public final class WallpaperDescription {
}
