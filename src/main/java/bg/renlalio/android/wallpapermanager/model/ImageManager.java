/*
 * Base for image sources that keep downloaded wallpapers in a private directory and trim it to a
 * size limit. create builds the only source, a BingImageManager, and sets context and cacheSize,
 * which getBaseDir and trimming read. getImages runs the subclass's fetchImages and then
 * clearCache, which deletes files beyond cacheSize in the subclass's file order except the ones
 * just returned and those in keptNames. loadCached reads the same directory back as ImageItems
 * when fetching fails.
 */
package bg.renlalio.android.wallpapermanager.model;

import android.content.Context;

import bg.renlalio.android.wallpapermanager.service.FileNameComparator;
import bg.renlalio.android.wallpapermanager.service.FileUtils;
import bg.renlalio.android.wallpapermanager.service.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public abstract class ImageManager {

    private static final String LOG_ID = "WM.ImageManager: ";

    public static ImageManager create(Context ctx) {
        ImageManager im = new BingImageManager();
        im.context = ctx;
        // cacheSize comes from preferences, replacing the default of 5.
        im.cacheSize = Prefs.getMaxImages(im.context);
        return im;
    }

    public static List<ImageManager> createAll(Context ctx) {
        List<ImageManager> list = new ArrayList<ImageManager>();
        list.add(create(ctx));
        return list;
    }

    public enum ImageCount {SingleImage, AllImages}

    protected Context context;

    /**
     * Names a subclass marks as non-image files; loadCached and trimming skip them, but clearAll
     * deletes them too.
     */
    protected HashSet<String> keptNames = new HashSet<String>();

    protected int cacheSize = 5;

    protected ImageManager() {
    }

    public abstract String getName();

    protected abstract String getDirName();

    protected abstract List<ImageItem> fetchImages(ImageCount imgCount);

    public Comparator<File> getFileComparator() {
        return new FileNameComparator();
    }

    public List<ImageItem> getImages(ImageCount imgCount) {
        List<ImageItem> ret = fetchImages(imgCount);

        List<String> nameList = new ArrayList<String>();
        for (ImageItem im : ret) {
            nameList.add(im.getFileName());
        }
        clearCache(nameList, false);
        return ret;
    }

    /**
     * Walks files in getFileComparator order, skipping kept names, and returns at most count items
     * whose url is the absolute path and whose date is the last-modified time.
     */
    protected List<ImageItem> loadCached(String baseDir, int count) {
        List<ImageItem> ret = new ArrayList<ImageItem>();

        List<File> list = FileUtils.listSortedFiles(baseDir, getFileComparator());
        int actualNum = 0;
        for (File f : list) {
            if (keptNames.contains(f.getName())) continue; //skip kept files
            ImageItem item = new ImageItem();
            item.setUrl(f.getAbsolutePath());
            item.setFileName(f.getName());
            item.setDate(new Date(f.lastModified()));
            ret.add(item);
            actualNum++;
            if (actualNum >= count) break;
        }

        return ret;
    }

    public void clearAll() {
        clearCache(null, true);
    }

    /**
     * Only positions at or past maxCount in the sorted list are examined, from the end backwards.
     * With cacheSize 5 and 8 files, indices 7, 6 and 5 are checked and each is deleted unless its
     * name is in nameList or keptNames; the first five are never touched. With clearAll, every
     * file is deleted, kept or not.
     */
    protected void clearCache(List<String> nameList, boolean clearAll) {
        try {
            String baseDir = getBaseDir();
            List<File> list = FileUtils.listSortedFiles(baseDir, getFileComparator());

            int maxCount = clearAll ? 0 : cacheSize;
            int index = list.size();

            while (index > maxCount) {
                File f = list.get(index - 1); //list is already sorted; remove the last {count - maxCount} files
                if (f != null && f.exists()) {
                    if (!clearAll) {
                        String fileName = f.getName();
                        if (nameList != null && nameList.contains(fileName)) {
                            index--;
                            continue; //skip current images
                        }
                        if (keptNames.contains(fileName)) {
                            index--;
                            continue; //skip kept files
                        }
                    }
                    f.delete();
                }
                index--;
            }
        } catch (Exception e) {
            FileUtils.logError(LOG_ID, "Cannot find base dir. Cache will not be cleared.", e);
        }
    }

    protected String getBaseDir() {
        // getFileStreamPath resolves the name inside the app's private files directory.
        File dir = context.getFileStreamPath(getDirName());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

}
