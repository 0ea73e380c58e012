/*
 * Tests for the image manager and the download and file helpers at their edges. One group checks
 * that a download cut off mid-body leaves no partial file and clears the item's URL, for both
 * FileUtils and srv.Utils. Another checks that a folder that doesn't exist lists as empty. The
 * last two check that, offline, a cache with an empty metadata.xml still yields exportable images,
 * and that metadata entries without a url or start date are dropped.
 */
package bg.renlalio.android.wallpapermanager.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import bg.renlalio.android.wallpapermanager.BingTestBase;
import bg.renlalio.android.wallpapermanager.service.FileUtils;
import bg.renlalio.android.wallpapermanager.srv.Utils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class BingImageManagerTest extends BingTestBase {

    /** Answers one request with the headers and ten of a thousand bytes, then resets the connection. */
    private static String breakingOffServer() throws IOException {
        // Port 0 lets the system choose a free port, and the backlog of 1 with a loopback bind
        // keeps it to a single local client.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Try-with-resources closes the client socket and the server after this one request,
            // so each server answers exactly one download.
            try (ServerSocket closing = server; Socket socket = server.accept()) {
                // Reads the request without parsing it; only its arrival matters.
                socket.getInputStream().read(new byte[4096]);
                // The headers promise 1000 bytes but only ten follow, so the client is left
                // waiting for the rest of the body.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                        + "Content-Length: 1000\r\n\r\n0123456789").getBytes(StandardCharsets.US_ASCII));
                // The pause gives the client time to take the headers and the first bytes before
                // the break.
                Thread.sleep(500);
                // SO_LINGER on with a zero timeout makes the close send a reset instead of a
                // normal end of stream, so the client sees a failure rather than a short body.
                socket.setSoLinger(true, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // A plain http URL, so the https proxy set by the base class does not apply and the
        // request goes straight to this socket.
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + "/a.jpg";
    }

    @Test
    public void aDownloadThatBreaksOffLeavesNoFile() throws Exception {
        cacheDir().mkdirs();
        ImageItem item = new ImageItem();
        item.setFileName("20260101.jpg");
        item.setUrl(breakingOffServer());
        FileUtils.downloadWallpaper(context, cacheDir().getPath(), item);
        assertNull(item.getUrl());
        assertFalse(new File(cacheDir(), "20260101.jpg").exists());

        // A second server is needed because each one closes after a single connection.
        item.setUrl(breakingOffServer());
        Utils.DownloadImage(context, cacheDir().getPath(), item);
        assertNull(item.getUrl());
        assertFalse(new File(cacheDir(), "20260101.jpg").exists());
    }

    @Test
    public void aFolderThatCannotBeListedHasNoFiles() {
        String missing = new File(cacheDir(), "missing").getPath();
        // The folder does not exist, so listing it finds nothing; both helpers must answer an
        // empty list rather than null or an exception.
        assertTrue(FileUtils.listSortedFiles(missing, null).isEmpty());
        assertTrue(Utils.GetFilesInFolder(missing, null).isEmpty());
    }

    @Test
    public void withBrokenMetadataTheCachedImagesKeepTheirNameAndDateAndExport() throws Exception {
        cacheDir().mkdirs();
        File cached = new File(cacheDir(), "20260101.jpg");
        // Three bytes that are no image at all, beside an empty metadata.xml, so neither the
        // picture nor the metadata can be parsed.
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        Files.write(new File(cacheDir(), "metadata.xml").toPath(), new byte[0]);
        // Offline, the manager cannot refetch and has to rebuild the list from the cache alone.
        goOffline();

        List<ImageItem> images = ImageManager.create(context).getImages(ImageManager.ImageCount.AllImages);
        assertEquals(1, images.size());
        assertEquals("20260101.jpg", images.get(0).getFileName());
        // With no metadata, the date comes from the cached file's modification time.
        assertEquals(cached.lastModified(), images.get(0).getDate().getTime());
        new ImageExporter(context).export(images.get(0));
        // The export copies the bytes unchanged, so the copy is also 3 bytes long.
        assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "WallpaperManager/20260101.jpg").length());
    }

    @Test
    public void imagesWithoutUrlOrStartDateAreSkipped() throws Exception {
        cacheDir().mkdirs();
        // Three entries, and only the first has both a url and a startdate.
        Files.write(new File(cacheDir(), "metadata.xml").toPath(), ("<images>"
                + "<image><startdate>20260101</startdate><url>/a_1366x768.jpg</url><copyright>complete</copyright></image>"
                + "<image><startdate>20260102</startdate><copyright>no url</copyright></image>"
                + "<image><url>/b_1366x768.jpg</url><copyright>no start date</copyright></image>"
                + "</images>").getBytes(StandardCharsets.UTF_8));
        goOffline();

        List<ImageItem> images = ImageManager.create(context).getImages(ImageManager.ImageCount.AllImages);
        assertEquals(1, images.size());
        assertEquals("complete", images.get(0).getCopyright());
        // The remote url is replaced by the absolute path of the cache file named by the start
        // date plus ".jpg", even though that file was never downloaded.
        assertEquals(new File(cacheDir(), "20260101.jpg").getAbsolutePath(), images.get(0).getUrl());
    }
}
