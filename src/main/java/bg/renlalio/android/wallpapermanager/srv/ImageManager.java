/*
 * Abstract source of wallpaper images. Create builds a BingImageManager and gives it the context
 * and the preferred maximum count. DownloadImages calls the subclass's DownloadImagesImpl, then
 * prunes the subclass's folder, keeping the files just returned and those named in filesToSkip.
 * The context is set only by Create, so an instance built any other way has no context for
 * GetDefaultDir or the preference reads.
 */
package bg.renlalio.android.wallpapermanager.srv;

import android.content.Context;
import android.content.pm.PackageManager;

import bg.renlalio.android.wallpapermanager.model.ImageItem;
import bg.renlalio.android.wallpapermanager.service.FileNameComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ImageManager {

	public enum DownloadMode{SingleImage, AllImages};
	private static String TAG = "WM.ImageManager: ";
	
	protected Context context;
	protected int maxImages = 5;	
	protected ArrayList<String> filesToSkip;
		
	protected ImageManager(){
		filesToSkip = new ArrayList<String>();
	}		
	
	public static ImageManager Create(Context context){
		ImageManager im = new BingImageManager();
		im.context = context;		
		im.maxImages = PreferenceReader.GetMaxImages(im.context);
		return im;
	}
	
	protected abstract List<ImageItem> DownloadImagesImpl(DownloadMode mode);	
	public List<ImageItem> DownloadImages(DownloadMode mode){
		List<ImageItem> images = DownloadImagesImpl(mode);
		
		List<String> files = new ArrayList<String>();
		for(ImageItem ii : images){
			files.add(ii.getUrl());
		}
		
		// After Utils.DownloadImage, each url holds an absolute local path, which is what the
		// absolute-path check in ClearImageCache compares against.
		ClearImageCache(files, false);		
		
		return images; 
	}					
	
	public void ClearImageCache(){
		ClearImageCache(null, true);
	}
	
	protected void ClearImageCache(List<String> result, boolean all){
		//we remove files which are in the download directory,
		//not listed in result and not listed in filesToSkip.
		
		try{
			// Files are ordered by the reverse of FileNameComparator, and deletion works from the
			// front of that order.
			List<File> files = Utils.GetFilesInFolder(GetDefaultDir(), Collections.reverseOrder(new FileNameComparator()));
			
			//we don't clear by size if 'all' is set
			int filesToDelete = files.size() - (all ? 0 : maxImages);

			if(filesToDelete > 0){			
				for(int i = 0; i < filesToDelete; i++){
					
					// In all mode, neither the result list nor filesToSkip protects a file.
					if(!all){
						String fileName = files.get(i).getName();
						
						//we don't delete the ones in our result list
						if((result != null && result.contains(files.get(i).getAbsolutePath())) ||
						//...nor the ones which we should save
						filesToSkip.contains(fileName)){
							continue;
						}
					}		
					files.get(i).delete();
				}
			}
		}
		catch(Exception ex){
			//if GetDefaultDir() fails for example
			Utils.LogException(TAG, "Cannot find base dir. Cache will not be cleared.", ex);
		}
	}
	
	protected abstract String GetDirectory();	
	
	protected String GetDefaultDir()	throws PackageManager.NameNotFoundException{
		
		// getFileStreamPath resolves the name inside the app's private files directory; the folder
		// is created on first use.
		File dir = context.getFileStreamPath(GetDirectory());
				
		if(!dir.exists()){
			dir.mkdirs();
		}
						
		return dir.getPath();
	}
	
	/**
	 * Lists files in FileNameComparator order, skipping filesToSkip names, and stops after max
	 * items. Each item's url is the file's absolute path. Because the check comes after adding, a
	 * max of 0 still returns one file if any exists.
	 */
	protected List<ImageItem> GetCachedImages(String dirPath, int max){
		List<ImageItem> result = new ArrayList<ImageItem>();
		List<File> files = Utils.GetFilesInFolder(dirPath, new FileNameComparator());				
		
		int i = 0;
		for(File f : files){
			if(filesToSkip.contains(f.getName())){
				continue;
			}
			
			ImageItem ii = new ImageItem();
			ii.setUrl(f.getAbsolutePath());
			result.add(ii);
			i++;
			if(i >= max){
				break;
			}
		}
		
		return result;
	}	
}
