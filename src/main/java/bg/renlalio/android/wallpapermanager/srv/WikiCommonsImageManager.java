package bg.renlalio.android.wallpapermanager.srv;

import java.util.List;

public class WikiCommonsImageManager extends ImageManager {

	@Override
	protected List<ImageInfo> DownloadImagesImpl(DownloadMode mode) {
		return null;
	}

	@Override
	protected String GetDirectory() {
		return null;
	}

}
