/*
 * Tests the fallbacks in Prefs and FileUtils. Values are written straight into the default shared
 * preferences and then read back through Prefs. These cover a max_images that is not a positive
 * number, an image_size outside the offered choices, an update_method that goes through saveAll
 * twice, and the size chosen for a 1000dp by 1000dp screen.
 */
package bg.renlalio.android.wallpapermanager.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The default shared preferences, the store these tests expect Prefs to read.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void maxImagesThatIsNotAPositiveNumberGivesFive() {
        prefs.edit().putString("max_images", "7").commit();
        assertEquals(7, Prefs.getMaxImages(context));
        // Zero counts as not positive and falls back to 5, the same as text that is not a number
        // at all.
        prefs.edit().putString("max_images", "0").commit();
        assertEquals(5, Prefs.getMaxImages(context));
        prefs.edit().putString("max_images", "many").commit();
        assertEquals(5, Prefs.getMaxImages(context));
    }

    @Test
    public void imageSizeOutsideTheChoicesGivesTheSizeThatFitsTheScreen() {
        prefs.edit().putString("image_size", "1920x1200").commit();
        assertEquals("1920x1200", Prefs.getImageSize(context));
        // A size that is not one of the choices gives 1024x768 on Robolectric's default screen.
        prefs.edit().putString("image_size", "999x999").commit();
        assertEquals("1024x768", Prefs.getImageSize(context));
    }

    @Test
    public void savingAllKeepsTheUpdateMethod() {
        // A stored "3" reads back as 2 after saveAll, and calling saveAll again leaves it at 2.
        prefs.edit().putString("update_method", "3").commit();
        Prefs.saveAll(context);
        Prefs.saveAll(context);
        assertEquals(2, Prefs.getUpdateMethod(context));
    }

    @Test
    @Config(qualifiers = "w1000dp-h1000dp")
    public void aScreenTooWideForEverySizeGetsTheFirstWithHeight1080() {
        assertEquals("1920x1080", FileUtils.findImageSize(context));
    }
}
