/*
 * Empty bitmap drawable that an ImageView shows while an ImageLoadTask runs, letting the view find
 * its pending task later.
 */
package bg.renlalio.android.wallpapermanager.service;

import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class TaskDrawable extends BitmapDrawable {
	
	private final WeakReference<ImageLoadTask> target;
	
	public TaskDrawable(ImageLoadTask target) {
		super();
		this.target = new WeakReference<ImageLoadTask>(target);
	}
	
	public ImageLoadTask getTarget() {
		return this.target.get();
	}

}
