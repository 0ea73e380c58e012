/*
 * Keyed in-memory bitmap cache contract, implemented by LruCacheManager.
 */
package bg.renlalio.android.wallpapermanager.srv;

import android.graphics.Bitmap;

public interface ICacheManager {
	public void addBitmapToMemoryCache(String key, Bitmap bitmap);
	public Bitmap getBitmapFromMemCache(String key);
}
