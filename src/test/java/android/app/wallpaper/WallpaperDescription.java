/*
 * Fills one gap of the test host and nothing else: Robolectric 4.18.1's WallpaperManager shadow
 * names this class, which Android SDK 35 lacks, so WallpaperManager would not load without it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
