/*
 * An ImageManager subclass whose image list and directory name are both null; Create never builds
 * it.
 */
package bg.renlalio.android.wallpapermanager.srv;

import bg.renlalio.android.wallpapermanager.model.ImageItem;

import java.util.List;

public class WikiCommonsImageManager extends ImageManager {

	@Override
	protected List<ImageItem> DownloadImagesImpl(DownloadMode mode) {
		return null;
	}

	@Override
	protected String GetDirectory() {
		return null;
	}

}
