package android.app.wallpaper;

/**
 * Host fix, tests only: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class in
 * its fields and methods, which android-all 35 lacks, so any wallpaper call failed with
 * NoClassDefFoundError. An empty class of that name lets the shadow load; nothing uses it here.
 */
public final class WallpaperDescription {
}
