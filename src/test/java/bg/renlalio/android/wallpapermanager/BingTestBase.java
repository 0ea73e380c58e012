/*
 * Shared base for the Robolectric tests. Before each test it starts a BingArchive over a fresh
 * picture folder and routes HTTPS traffic to it, and after each test it stops the archive and
 * removes the proxy settings. Subclasses add pictures with addPicture and change the app's state
 * with setPref and goOffline. They drive UpdateWallpaperService through run and read the outcome
 * from cacheDir, wallpaper and the started-service queue. Work posted to the main looper waits
 * until a test calls idle().
 */
package bg.renlalio.android.wallpapermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import bg.renlalio.android.wallpapermanager.service.Prefs;
import bg.renlalio.android.wallpapermanager.service.UpdateWallpaperService;

import bing.BingArchive;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the Bing stand-in of stubs/ on a folder of pictures, points the app's https://www.bing.com
 * URLs at it through the JVM's proxy setting, trusts its certificate, and runs AsyncTasks on the
 * calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BingTestBase {

    /**
     * A new folder for each test, removed after it, so pictures added in one test never reach the
     * archive served in another.
     */
    @Rule
    public TemporaryFolder pictures = new TemporaryFolder();

    protected Context context;
    protected BingArchive bing;

    @Before
    public void startBing() throws IOException, GeneralSecurityException {
        context = RuntimeEnvironment.getApplication();
        bing = new BingArchive(pictures.getRoot(), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        // The port is read back from the archive rather than fixed, so the proxy always points at
        // the server this test started.
        System.setProperty("https.proxyPort", Integer.toString(bing.getPort()));
        // Applies to every HttpsURLConnection opened after this line, which lets the app accept
        // the archive's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(bing.getSslContext().getSocketFactory());
        // Runs each AsyncTask's background work at once on the calling thread; results posted back
        // to the main looper still need idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopBing() throws IOException {
        bing.stop();
        // Cleared so the proxy setting does not outlive the server stopped just above.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** A picture dated daysAgo days back, named as its copyright. */
    protected void addPicture(String copyright, int daysAgo, Color color) throws IOException {
        // A 64x48 picture filled with one colour, small but a real PNG.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 64, 48);
        File file = new File(pictures.getRoot(), copyright + ".png");
        ImageIO.write(image, "png", file);
        // The modification time carries the picture's date, for example daysAgo 1 gives exactly
        // one day before now; the boolean result is not checked.
        file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo));
    }

    protected File cacheDir() {
        // The file "bing" under the app's files directory, which these tests treat as the image
        // cache.
        return context.getFileStreamPath("bing");
    }

    protected void setPref(String key, boolean value) {
        // commit writes synchronously, so the value is in place before the code under test reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    protected void goOffline() {
        // With no active network info the app sees no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    protected Bitmap wallpaper() {
        // The system wallpaper bitmap recorded by the shadow; a test expects null here when
        // nothing was set.
        return shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    /** Runs UpdateWallpaperService on the intent, as the system would. */
    protected static void run(Intent intent) {
        // create followed by handleIntent runs the service's work on the test thread and returns
        // only when it is done.
        Robolectric.buildIntentService(UpdateWallpaperService.class, intent).create().handleIntent();
    }

    /** Runs the service that the app started last and checks that its path became the wallpaper. */
    protected void assertStartedServiceSetsWallpaper(String path) {
        // getNextStartedService takes the intent off Robolectric's queue, so each started service
        // is checked once.
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(path, started.getStringExtra("path"));
        run(started);
        assertEquals(path, Prefs.getLastWallpaper(context));
        assertNotNull(wallpaper());
    }

    protected static void idle() {
        // Runs everything pending on the paused main looper, such as AsyncTask results and posted
        // UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
