package bg.renlalio.android.wallpapermanager.service;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class LruBitmapCache implements BitmapCache {
	
	private LruCache<String, Bitmap> lru;
	
	private LruBitmapCache(int maxSize) {
		lru = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bmp) {
				return bmp.getByteCount() / 1024;
			}
		};
	}
	
	/**
	 * The size unit is kilobytes of max heap, as sizeOf counts each bitmap in kilobytes.
	 */
	public static LruBitmapCache create() {
		// Get memory class of this device, exceeding this amount
		// will throw an OutOfMemory exception.
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = memClass / 8;

		return new LruBitmapCache(cacheSize);
	}
	
	private boolean isValidKey(String key) {
		return (key != null) && (key.length() > 0);
	}
	
	/* (non-Javadoc)
	 * @see bg.renlalio.android.wallpapermanager.service.BitmapCache#get(java.lang.String)
	 */
	@Override
	public Bitmap get(String key) {
		return isValidKey(key) ? lru.get(key) : null;
	}

	@Override
	public void put(String key, Bitmap bmp) {
		// Existing entries are never replaced, and null bitmaps or empty keys are ignored.
		if (isValidKey(key) && (get(key) == null) && (bmp != null)) {
			lru.put(key, bmp);
		}
	}

}
