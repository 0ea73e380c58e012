/*
 * Bitmap memory cache backed by an LruCache whose budget and entry sizes are both counted in
 * kilobytes.
 */
package bg.renlalio.android.wallpapermanager.srv;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class LruCacheManager implements ICacheManager {

	private LruCache<String, Bitmap> memoryCache;

	private LruCacheManager(int cacheSize) {
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The size is in KB to match the KB budget passed to the constructor.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public static LruCacheManager Create() {
		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Get the memory cache size
		final int cacheSize = memClass / 8;
		return new LruCacheManager(cacheSize);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (isKeyOk(key)) {
			// An existing entry is never overwritten, and null bitmaps are ignored.
			if (getBitmapFromMemCache(key) == null && bitmap != null) {
				memoryCache.put(key, bitmap);
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return isKeyOk(key) ? memoryCache.get(key) : null;
	}

	/**
	 * Null or empty keys are rejected, so lookups with them return null and writes are ignored.
	 */
	private boolean isKeyOk(String key) {
		return key != null && key.length() > 0;
	}
}
