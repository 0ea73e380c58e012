/*
 * Runs every given ImageManager's DownloadImages in all-images mode on a background thread and
 * concatenates the lists in argument order. It then hands the combined list to the listener on the
 * UI thread. If no listener was set before completion, the result is dropped.
 */
package bg.renlalio.android.wallpapermanager.srv;

import android.os.AsyncTask;

import bg.renlalio.android.wallpapermanager.model.ImageItem;

import java.util.ArrayList;
import java.util.List;

public class DownloadImagesTask extends AsyncTask<ImageManager, Void, List<ImageItem>> {
	private ITaskFinishedListener<ImageItem> taskFinishedListener;

	public void SetTaskFinishedListener(ITaskFinishedListener taskFinishedListener) {
		this.taskFinishedListener = taskFinishedListener;
	}

	@Override
	protected List<ImageItem> doInBackground(ImageManager... params) {
		ArrayList<ImageItem> images = new ArrayList<ImageItem>();
		for (ImageManager im : params) {
			images.addAll(im.DownloadImages(ImageManager.DownloadMode.AllImages));
		}
		return images;
	}

	@Override
	protected void onPostExecute(List<ImageItem> result) {
		if (taskFinishedListener != null) {
			taskFinishedListener.OnTaskFinished(result);
		}
	}

}
