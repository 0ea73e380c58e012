/*
 * Settings screen hosting SettingsFragment, which loads the preferences resource and keeps the
 * summaries of the maximum-images and image-size preferences in step with their stored values. The
 * static listener prefsChanged is attached to each bound preference. It is also called once at
 * bind time, so the summary is right before the user changes anything. Back and home navigation
 * are handed to NavUtils.navigateUpFromSameTask.
 */
package bg.renlalio.android.wallpapermanager.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import bg.renlalio.android.wallpapermanager.R;

public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * For a ListPreference the summary becomes the readable entry at the index of the new value,
     * or null when that value is not among the entry values. Other preferences show the raw
     * string. Returning true lets the new value be stored.
     */
    private static Preference.OnPreferenceChangeListener prefsChanged = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * True only when the screen-size bits of screenLayout are SCREENLAYOUT_SIZE_XLARGE or
     * higher. The result drives onIsMultiPane.
     */
    private static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setToolbar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Attaching the listener alone would leave the summary blank until the first change, so it is
     * invoked here once with the value read from the default shared preferences.
     */
    private static void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(prefsChanged);

        prefsChanged.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * PreferenceActivity can be asked to load a fragment by class name. Only the plain
     * PreferenceFragment and SettingsFragment names are accepted, and any other name returns
     * false.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName)
                || SettingsFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBackPressed() {
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar();

        // A new SettingsFragment replaces whatever is in pref_content each time the activity is
        // created.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.pref_content, new SettingsFragment())
                    .commit();
    }

    @Override
    public boolean onIsMultiPane() {
        return isTablet(this);
    }

    /**
     * For the home item, super gets the first chance and NavUtils.navigateUpFromSameTask runs only
     * if super declines. The item counts as handled either way.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!super.onMenuItemSelected(featureId, item)) {
                NavUtils.navigateUpFromSameTask(this);
            }

            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The resource must be loaded first, or findPreference cannot find the keys bound
            // below.
            addPreferencesFromResource(R.xml.preferences);

            Resources res = getResources();
            bindSummary(findPreference(res.getString(R.string.pref_key_max_images)));
            bindSummary(findPreference(res.getString(R.string.pref_key_image_size)));
        }
    }
}
