/*
 * Gathers image items from one or more ImageManager instances off the main thread and hands the
 * combined list to a listener on the UI thread.
 */
package bg.renlalio.android.wallpapermanager.service;

import android.os.AsyncTask;

import bg.renlalio.android.wallpapermanager.model.ImageItem;
import bg.renlalio.android.wallpapermanager.model.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class ItemListTask extends AsyncTask<ImageManager, Void, List<ImageItem>> {
	
	private ImageManager manager;
	/**
	 * Every manager passed to execute is asked for all its images.
	 */
	private ImageManager.ImageCount count = ImageManager.ImageCount.AllImages;
	private ListCallback<ImageItem> listener;
	
	@Override
	protected List<ImageItem> doInBackground(ImageManager... params) {
		List<ImageItem> result = new ArrayList<ImageItem>();
		for (ImageManager mngr : params) {
			this.manager = mngr;
			result.addAll(manager.getImages(count));
		}
		return result;		
	}
	
	public void setListener(ListCallback<ImageItem> listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(List<ImageItem> result) {
		if (listener != null) {
			// Only the last manager passed to execute is reported, although the list holds items
			// from all of them; the reference is cleared only when a listener exists.
			listener.onResult(manager, result);
			manager = null;
		}
	}

}
