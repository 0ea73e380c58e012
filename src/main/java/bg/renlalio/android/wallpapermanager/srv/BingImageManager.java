/*
 * Fetches daily-image metadata from the Bing archive feed, then downloads each listed picture into
 * a private "bing" folder. DownloadImagesImpl saves the feed as metadata.xml. ParseMetaData turns
 * the saved feed into ImageItem objects and caps how many it keeps. Utils.DownloadImage then
 * stores each picture and rewrites its url to the local path. If any step throws, the method falls
 * back to the pictures already cached in the folder. The metadata file is added to filesToSkip so
 * that cache pruning and cache listing ignore it.
 */
package bg.renlalio.android.wallpapermanager.srv;

import android.net.Uri;

import bg.renlalio.android.wallpapermanager.model.ImageItem;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BingImageManager extends ImageManager {

	private static String TAG = "WM.BingImageManager: ";
	private static String DOWNLOAD_URL = "https://www.bing.com/HPImageArchive.aspx?format=%1$s&idx=0&n=%2$d";
	private static String LOCAL_URI = "metadata.xml";
	private static String DIRECTORY = "bing";

	private String format;

	@Override
	protected String GetDirectory() {
		return DIRECTORY;
	}

	protected BingImageManager() {
		super();
		filesToSkip = new ArrayList<String>();
		format = "xml";
	}

	@Override
	protected List<ImageItem> DownloadImagesImpl(DownloadMode dMode) {
		String dirPath = null;
		FileInputStream xmlStream = null;

		List<ImageItem> result = null;
		// A single-image request yields at most 1 item; otherwise the preferred maximum applies.
		final int actualMax = dMode == DownloadMode.SingleImage ? 1 : maxImages;

		try {

			dirPath = GetDefaultDir();

			// The feed is always requested with n=maxImages, for example "format=xml&idx=0&n=5",
			// even in single-image mode. DownloadXML returns the file even when the download
			// fails, so a metadata.xml left by an earlier run can still be parsed.
			File metadata = Utils.DownloadXML(context, dirPath, LOCAL_URI,
					String.format(DOWNLOAD_URL, format, maxImages));

			filesToSkip.add(metadata.getName());

			// Uri.fromFile produces a file URI string, which DocumentBuilder.parse accepts as a
			// system id.
			result = ParseMetaData(Uri.fromFile(metadata).toString(), actualMax);

			for (ImageItem info : result) {
				Utils.DownloadImage(context, dirPath, info);
			}

		} catch (Exception ex) {
			Utils.CloseQuitly(xmlStream);

			// A null dirPath means GetDefaultDir threw, so there is no folder to read a cache
			// from.
			if (dirPath == null) {
				Utils.LogException(TAG,
						"Cannot find base dir. Returning empty list.", ex);
				result = new ArrayList<ImageItem>();
			} else {
				Utils.LogException(TAG,
						"Cannot download images. Returning images from cache.",
						ex);
				result = GetCachedImages(dirPath, actualMax);
			}
		}

		return result;
	}

	/*
	 * Reads bing metadata xml and fills ImageItem objects.
	 */
	private List<ImageItem> ParseMetaData(String metadata, int max)
			throws Exception {

		ArrayList<ImageItem> result = new ArrayList<ImageItem>();

		// parse metadata
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(metadata);

		NodeList list = doc.getDocumentElement().getChildNodes();

		// <xml>
		for (int i = 0; i < list.getLength(); i++) {

			Node item = list.item(i);

			// Only element children of the root that are named "image" become ImageItems.
			if (item instanceof Element
					&& item.getNodeName().equals("image")) {
				NodeList picAttrs = item.getChildNodes();

				ImageItem img = new ImageItem();

				// <image>
				for (int j = 0; j < picAttrs.getLength(); j++) {
					Node pa = picAttrs.item(j);

					if (pa instanceof Element) {
						if (pa.getNodeName().equals("url")) {

							// bing returns hints for desired resolution as a
							// part of url
							String value = pa.getLastChild().getTextContent()
									.trim();

							String size = PreferenceReader.GetImageSize(context);
							// The feed's url is a path without a host, so the host is prefixed.
							// The "1366x768" token is swapped for the preferred size, so a path
							// containing 1366x768 becomes one containing 1920x1080 when that size
							// is preferred.
							img.setUrl("https://www.bing.com"
									+ value.replaceAll("1366x768", size));
						}

						else if (pa.getNodeName().equals("startdate")) {
							String value = pa.getLastChild().getTextContent()
									.trim();
							// The start date becomes the local file name, so the same day's
							// picture always maps to the same file.
							img.setFileName(value + ".jpg");
						}

						else if (pa.getNodeName().equals("copyright")) {
							String value = pa.getLastChild().getTextContent()
									.trim();
							img.setCopyright(value);
						}
					}
				}

				// Items that ImageItem reports as invalid are dropped and do not count toward max.
				if (img.isValid()) {
					result.add(img);
				}

				// Parsing stops once max items are collected; with max 1 only the first valid
				// image is kept.
				if (result.size() >= max) {
					break;
				}
			}
		}

		return result;
	}
}
