/*
 * Tests SettingsActivity as opened from MainActivity's settings menu item. The preference
 * summaries start at the defaults and follow each value passed to the change listeners. Both back
 * and the home button navigate up to MainActivity. Robolectric's activity shadow is replaced for
 * the whole class by one that records the intent given to navigateUpTo.
 */
package bg.renlalio.android.wallpapermanager.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import bg.renlalio.android.wallpapermanager.BingTestBase;
import bg.renlalio.android.wallpapermanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * Installs the recording shadow for every Activity in this class, SettingsActivity included.
 */
@Config(shadows = SettingsActivityTest.ShadowUpActivity.class)
public class SettingsActivityTest extends BingTestBase {

    /** Robolectric's activity host drops navigateUpTo; this one keeps the intent. */
    @Implements(Activity.class)
    public static class ShadowUpActivity extends ShadowActivity {
        /**
         * The last intent passed to navigateUpTo; assertUpToMain resets it to null after each
         * check.
         */
        private Intent upIntent;

        @Implementation
        protected boolean navigateUpTo(Intent intent) {
            upIntent = intent;
            // Reports the navigation as handled without leaving the activity.
            return true;
        }
    }

    private SettingsActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Clicking the settings item should start SettingsActivity, and the intent it started is
        // reused to build that activity.
        shadowOf(main).clickMenuItem(R.id.navigation_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static void change(Preference preference, String value) {
        // Calls the listener directly, as a change in the UI would; the summaries are checked
        // after this call alone.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private static void assertUpToMain(SettingsActivity settings) {
        ShadowUpActivity shadow = Shadow.extract(settings);
        assertEquals(MainActivity.class.getName(), shadow.upIntent.getComponent().getClassName());
        // Reset so that the next check needs a new navigateUpTo call.
        shadow.upIntent = null;
    }

    @Test
    public void summariesFollowTheValuesAndBackAndHomeGoUp() {
        SettingsActivity settings = open();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.pref_content);
        Preference maxImages = fragment.findPreference("max_images");
        Preference imageSize = fragment.findPreference("image_size");
        // With nothing stored yet, the summaries show the defaults 5 and 1024x768, and the screen
        // holds five preferences.
        assertEquals("5", maxImages.getSummary());
        assertEquals("1024x768", imageSize.getSummary().toString());
        assertEquals(5, fragment.getPreferenceScreen().getPreferenceCount());

        change(maxImages, "8");
        change(imageSize, "1920x1200");
        assertEquals("8", maxImages.getSummary());
        assertEquals("1920x1200", imageSize.getSummary().toString());

        settings.onBackPressed();
        assertUpToMain(settings);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertUpToMain(settings);
    }
}
