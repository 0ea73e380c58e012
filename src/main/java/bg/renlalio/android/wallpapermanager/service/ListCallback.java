/*
 * Receives the items a task loaded together with the ImageManager that supplied them.
 */
package bg.renlalio.android.wallpapermanager.service;

import bg.renlalio.android.wallpapermanager.model.ImageManager;

import java.util.List;

public interface ListCallback<T> {
	
	public void onResult(ImageManager manager,  List<T> result);

}
