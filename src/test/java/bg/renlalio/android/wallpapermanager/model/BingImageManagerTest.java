package bg.renlalio.android.wallpapermanager.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import bg.renlalio.android.wallpapermanager.BingTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class BingImageManagerTest extends BingTestBase {

    @Test
    public void imagesWithoutUrlOrStartDateAreSkipped() throws Exception {
        cacheDir().mkdirs();
        Files.write(new File(cacheDir(), "metadata.xml").toPath(), ("<images>"
                + "<image><startdate>20260101</startdate><url>/a_1366x768.jpg</url><copyright>complete</copyright></image>"
                + "<image><startdate>20260102</startdate><copyright>no url</copyright></image>"
                + "<image><url>/b_1366x768.jpg</url><copyright>no start date</copyright></image>"
                + "</images>").getBytes(StandardCharsets.UTF_8));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        List<ImageItem> images = ImageManager.create(context).getImages(ImageManager.ImageCount.AllImages);
        assertEquals(1, images.size());
        assertEquals("complete", images.get(0).getCopyright());
        assertEquals(new File(cacheDir(), "20260101.jpg").getAbsolutePath(), images.get(0).getUrl());
    }
}
