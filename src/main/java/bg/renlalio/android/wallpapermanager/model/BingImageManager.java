/*
 * Downloads Bing's image archive as an XML metadata file into the app's private "bing" directory,
 * parses up to a requested number of image entries from it, and downloads each wallpaper beside
 * it. fetchImages drives the flow: it builds the archive URL, saves the XML as metadata.xml and
 * records that name in keptNames so cache trimming and cache loading skip it. It then calls
 * parseImages and downloads each result. When any step throws, it falls back to files already
 * cached. getFileComparator rereads the same saved metadata to order cached files in the archive's
 * listing order.
 */
package bg.renlalio.android.wallpapermanager.model;

import android.net.Uri;

import bg.renlalio.android.wallpapermanager.service.FileUtils;
import bg.renlalio.android.wallpapermanager.service.OrderComparator;
import bg.renlalio.android.wallpapermanager.service.Prefs;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BingImageManager extends ImageManager {

    private static final String LOG_ID = "WM.BingImageManager: ";

    private static final String FILE_METADATA = "metadata.xml";

    protected BingImageManager(){}

    private List<ImageItem> parseImages(String filePath, int count) throws IOException, ParserConfigurationException, SAXException {
        List<ImageItem> ret = new ArrayList<ImageItem>();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(filePath);

        NodeList imageList = doc.getDocumentElement().getChildNodes();
        SimpleDateFormat dtf = new SimpleDateFormat("yyyyMMdd");
        for (int i = 0; i < imageList.getLength(); i++) {
            Node imgNode = imageList.item(i);
            if (imgNode instanceof Element && imgNode.getNodeName().equals("image")) {
                NodeList fields = imgNode.getChildNodes();
                ImageItem im = new ImageItem();
                String fileName = "";
                String extension = ".jpg";
                for (int j = 0; j < fields.getLength(); j++) {
                    Node field = fields.item(j);
                    if (field instanceof Element) {
                        if (field.getNodeName().equals("url")) {
                            // The archive gives a site-relative path; its suffix from the last dot
                            // becomes the file extension, replacing the .jpg default, so a
                            // startdate plus a url ending in .png yields a name of the form
                            // startdate.png.
                            String partialUrl = field.getLastChild().getTextContent().trim();
                            im.setUrl(toAbsoluteUrl(partialUrl));
                            extension = partialUrl.substring(partialUrl.lastIndexOf("."));
                        } else if (field.getNodeName().equals("startdate")) {
                            fileName = field.getLastChild().getTextContent().trim();
                            // If the start date cannot be parsed, the item keeps the current time
                            // as its date instead of being dropped.
                            Date d = new Date();
                            try {
                                d = dtf.parse(fileName);
                            } catch (Exception e) {
                                FileUtils.logError(LOG_ID, "Cannot parse date.", e);
                            }
                            im.setDate(d);
                        } else if (field.getNodeName().equals("copyright")) {
                            im.setCopyright(field.getLastChild().getTextContent().trim());
                        }
                    }
                }
                // Without a start date the name stays empty, so the image is not valid
                im.setFileName(fileName.equals("") ? fileName : fileName + extension);
                if (im.isValid()) {
                    ret.add(im);
                }
                // The count check runs after every image element, valid or not, but ret only grows
                // with valid ones.
                if (ret.size() >= count) break;
            }
        }
        return ret;
    }

    @Override
    public String getName() {
        return "Bing";
    }

    @Override
    protected String getDirName() {
        return "bing";
    }

    protected String buildArchiveUrl(ImageCount imgCount) {
        // Asks for XML starting at index 0 with n set to cacheSize.
        return String.format("https://www.bing.com/HPImageArchive.aspx?format=%1$s&idx=0&n=%2$d", "xml", cacheSize);
    }

    protected String toAbsoluteUrl(String partialUrl) {
        // Swaps the 1366x768 token in the path for the preferred size and prefixes the host;
        // replaceAll reads the token as a regex, which here matches only the literal text.
        return "https://www.bing.com" + partialUrl.replaceAll("1366x768", Prefs.getImageSize(context));
    }

    @Override
    protected List<ImageItem> fetchImages(ImageCount imgCount) {
        // SingleImage parses one entry; AllImages parses up to cacheSize.
        int imgCountInt = imgCount == ImageCount.SingleImage ? 1 : cacheSize;
        String baseDir = null;
        List<ImageItem> ret = null;
        try {
            baseDir = getBaseDir();
            File tmpFile = FileUtils.downloadFile(context, baseDir, FILE_METADATA, buildArchiveUrl(imgCount));
            // Recording the metadata name keeps clearCache from deleting it and loadCached from
            // returning it as an image.
            keptNames.add(tmpFile.getName());
            ret = parseImages(Uri.fromFile(tmpFile).toString(), imgCountInt);
            for (ImageItem im : ret) {
                FileUtils.downloadWallpaper(context, baseDir, im);
            }
        } catch (Exception e) {
            // baseDir is still null only when getBaseDir itself threw, so there is no directory to
            // read a cache from.
            if (baseDir == null) {
                FileUtils.logError(LOG_ID, "Cannot find base dir. Returning empty list.", e);
                ret = new ArrayList<ImageItem>(); //empty
            } else {
                FileUtils.logError(LOG_ID, "Cannot download images. Returning images from cache.", e);
                // Any later failure, including a wallpaper download partway through the loop,
                // discards the parsed list and returns up to imgCountInt cached files instead.
                ret = loadCached(baseDir, imgCountInt);
            }
        }
        return ret;
    }

    @Override
    public Comparator<File> getFileComparator() {
        Comparator<File> comparator;
        //order files as they are listed in the cached metadata
        try {
            ArrayList<String> nameList = new ArrayList<String>();
            String baseDir = getBaseDir();
            // Parses the previously saved metadata.xml so files sort as the archive lists them; a
            // missing or unreadable file throws and the name-based comparator from the base class
            // is used.
            List<ImageItem> list = parseImages(Uri.fromFile(new File(baseDir, FILE_METADATA)).toString(), cacheSize);
            for (ImageItem im : list) {
                nameList.add(im.getFileName());
            }
            comparator = new OrderComparator(nameList);
        } catch (Exception e) {
            FileUtils.logError(LOG_ID, "Cannot create Bing custom file comparator. Using default.", e);
            comparator = super.getFileComparator();
        }
        return comparator;
    }

}
