/*
 * Test host aid, not app code: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36
 * class in its method signatures, and SDK 35's android-all lacks it, so WallpaperManager could not
 * load under Robolectric. The wallpaper calls of SDK 35 never use it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
