package bg.renlalio.android.wallpapermanager.service;

import android.graphics.Bitmap;

/**
 * Cache of decoded bitmaps keyed by file path.
 */
public interface BitmapCache {
	
	public Bitmap get(String key);
	
	/**
	 * Set specified data to the cache
	 */
	public void put(String key, Bitmap bmp);

}
