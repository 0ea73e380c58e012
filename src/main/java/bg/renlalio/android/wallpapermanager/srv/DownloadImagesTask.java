package bg.renlalio.android.wallpapermanager.srv;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class DownloadImagesTask extends AsyncTask<ImageManager, Void, List<ImageInfo>> {
	private ITaskFinishedListener<ImageInfo> taskFinishedListener;

	public void SetTaskFinishedListener(ITaskFinishedListener taskFinishedListener) {
		this.taskFinishedListener = taskFinishedListener;
	}

	@Override
	protected List<ImageInfo> doInBackground(ImageManager... params) {
		ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
		for (ImageManager im : params) {
			images.addAll(im.DownloadImages(ImageManager.DownloadMode.AllImages));
		}
		return images;
	}

	@Override
	protected void onPostExecute(List<ImageInfo> result) {
		if (taskFinishedListener != null) {
			taskFinishedListener.OnTaskFinished(result);
		}
	}

}
