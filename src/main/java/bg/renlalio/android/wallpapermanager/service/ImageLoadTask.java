package bg.renlalio.android.wallpapermanager.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import bg.renlalio.android.wallpapermanager.model.ImageItem;
import bg.renlalio.android.wallpapermanager.model.WallpaperSetter;

import java.lang.ref.WeakReference;

/**
 * Background {@link AsyncTask} for image decoding. Used to show image preview. Support
 * image scaling to non exceed desired size.
 */
public class ImageLoadTask extends AsyncTask<ImageItem, Void, Bitmap> {

	// Downloaded item
	private ImageItem mItem;
	// Downloaded path
	private String mPath = "";
	// View that shows the image preview
	private final WeakReference<ImageView> mImageView;
	// Desired image size
	private ImageSize mSize;
	// Bitmap cache
	private BitmapCache mCache;
	// Persist on file system
	private boolean mPersist = false;
	private final WeakReference<Context> mContext;

	/**
	 * A null size becomes 0x0. scaleTargetSize then keeps 0 for both sides, so every image takes
	 * the reduction branch. The size is copied, as scaleTargetSize changes it.
	 */
	private ImageLoadTask(ImageView imageView, ImageSize size, Context context, boolean persist) {
		mImageView = new WeakReference<ImageView>(imageView);
		mSize = (size != null) ? new ImageSize(size.width, size.height) : new ImageSize(0, 0);
		mPersist = persist;
		mContext = new WeakReference<Context>(context);		
	}

	private Bitmap decodeScaled() {
		Bitmap result = null;
		if ((mPath != null) && (!mPath.equals(""))) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only check bounds on the first round.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mPath, options);
			// A zero size from the bounds-only pass means the file could not be read as an image,
			// so null is returned.
			if ((options.outWidth != 0) || (options.outHeight != 0)) {
				scaleTargetSize(options.outWidth, options.outHeight);
				int height = options.outHeight;
				int width = options.outWidth;
				// Now we have input image size, so decode bitmap. If file is smaller than
				// requested image size then no need to resize it.
				int inSampleSize = 1;

				// Halving first and doubling only while both sides stay above target keeps the
				// decoded bitmap at least target size. For example, 4000x3000 to 1000x750 halves
				// to 2000x1500, the loop gives 2, and the decode is 2000x1500.
				if ((height > mSize.height) || (width > mSize.width)) {
					// Calculate the largest inSampleSize value that is a power
					// of
					// 2 and keeps both
					// height and width larger than the requested height and
					// width.
					height = height / 2;
					width = width / 2;

					while (((height / inSampleSize) > mSize.height)
							&& ((width / inSampleSize) > mSize.width)) {
						inSampleSize *= 2;
					}
				}
				options.inSampleSize = inSampleSize;
				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				result = BitmapFactory.decodeFile(mPath, options);
				if (mItem != null) {
					mItem.setMimeType(options.outMimeType);
				}
				// Set if there is a context
				Context context = (mContext != null) ? mContext.get() : null;
				// Only a persisting load with a live context hands the decoded bitmap to
				// WallpaperSetter.
				if (mPersist && (context != null)) {
					WallpaperSetter.apply(context, result);
				}
			}
		}
		return result;
	}

	private static ImageLoadTask taskOf(ImageView imageView) {
		ImageLoadTask result = null;
		if (imageView != null) {
			Drawable target = imageView.getDrawable();
			if (target instanceof TaskDrawable) {
				result = ((TaskDrawable) target).getTarget();
			}
		}
		return result;
	}

	/**
	 * Calculates desired image size based on input image size ratio. Ratio is
	 * uniform so, if height as bigger it will be scale up from width and vice
	 * verse.
	 * 
	 * @param width
	 * @param height
	 */
	private void scaleTargetSize(int width, int height) {
		// We'll use dynamic scaling based on image proportions instead of
		// fixed rule
		int w = Math.min(mSize.width, mSize.height * width / height);
		mSize.width = (w == 0) ? mSize.width : w;
		mSize.height = mSize.width * height / width;
	}

	public static void load(ImageItem item, ImageView imageView, ImageSize size, BitmapCache cache) {
		loadWithContext(item, imageView, size, cache, null, false);
	}

	public static void loadWithContext(ImageItem item, ImageView view, ImageSize size, BitmapCache cache,
			Context context, boolean persist) {
		String path = item.getUrl();
		// A view already loading the same path is left alone. A different path cancels the old
		// task first.
		if (shouldLoad(path, view)) {
			Bitmap cached = null;
			// Cached bitmaps are used only when not persisting.
			if ((cache != null) && (!persist)) {
				cached = cache.get(path);
			}
			if (cached != null) {
				view.setImageBitmap(cached);
			} else {
				ImageLoadTask task = new ImageLoadTask(view, size, context, persist);
				task.mCache = cache;
				task.mPath = path;
				// The placeholder must be set before execute so that shouldLoad can find this task
				// on a later call for the same view.
				view.setImageDrawable(new TaskDrawable(task));
				task.execute(item);
			}
		}
	}

	public static boolean shouldLoad(String path, ImageView imageView) {
		boolean result = true;
		ImageLoadTask loadTask = taskOf(imageView);
		if (loadTask != null) {
			String dataPath = loadTask.getPath();
			if ((dataPath == null) || (!dataPath.equals(path))) {
				// Cancelling only makes onPostExecute drop the result. The decode and the cache
				// put still run.
				loadTask.cancel(true);
			} else {
				result = false;
			}
		}

		return result;
	}

	private String getPath() {
		return mPath;
	}

	@Override
	protected Bitmap doInBackground(ImageItem... params) {
		mItem = params[0];
		mPath = mItem.getUrl();
		Bitmap result = decodeScaled();
		if (mCache != null) {
			mCache.put(mPath, result);
		}
		return result;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			// A cancelled task must not overwrite a view that has since been given another image.
			bitmap = null;
		}
		if ((mImageView != null) && (bitmap != null)) {
			ImageView imageView = mImageView.get();
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

}
