/*
 * Tests MainActivity as opened from the launcher. It lists the archive newest first and shows a
 * help layer in the viewport only on the first launch. Refresh adds new images and, when offline,
 * shows a toast and keeps the cached list. Clear empties both the cache folder and the list. The
 * helpers launch the activity through the package's launch intent and build a row with its image
 * loaded.
 */
package bg.renlalio.android.wallpapermanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bg.renlalio.android.wallpapermanager.BingTestBase;
import bg.renlalio.android.wallpapermanager.R;
import bg.renlalio.android.wallpapermanager.model.ImageItem;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends BingTestBase {

    /**
     * Also checks that the manifest's launcher intent resolves to MainActivity; setup goes through
     * resume and idle lets the first load finish.
     */
    private MainActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    private static String rowText(ListView list, int position) {
        // getView builds the row and starts its image load, and idle delivers the result before
        // the drawable is checked.
        View row = list.getAdapter().getView(position, null, list);
        idle();
        // A BitmapDrawable shows the load finished and replaced the loading placeholder.
        assertTrue(((ImageView) row.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        return ((TextView) row.findViewById(R.id.header)).getText().toString();
    }

    @Test
    public void openingTheAppListsTheArchiveAndShowsHelpOnce() throws Exception {
        addPicture("Red Lake", 1, Color.RED);
        addPicture("Green Hill", 0, Color.GREEN);

        MainActivity activity = launch();
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getLogo());
        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Green Hill is dated today and Red Lake yesterday, so the newer picture comes first.
        assertEquals("Green Hill", rowText(list, 0));
        assertEquals("Red Lake", rowText(list, 1));
        // Two images plus metadata.xml.
        assertEquals(3, cacheDir().list().length);
        assertTrue(new HashSet<>(Arrays.asList(cacheDir().list())).contains("metadata.xml"));

        ViewGroup viewport = activity.findViewById(R.id.viewport);
        // The second child is the help layer; one click removes it.
        assertEquals(2, viewport.getChildCount());
        viewport.getChildAt(1).performClick();
        assertEquals(1, viewport.getChildCount());

        // A second launch in the same test no longer adds the help layer, so it is shown only
        // once.
        ViewGroup second = launch().findViewById(R.id.viewport);
        assertEquals(1, second.getChildCount());
    }

    @Test
    public void refreshListsNewImagesAndOfflineListsTheCachedOnes() throws Exception {
        addPicture("Red Lake", 2, Color.RED);
        addPicture("Green Hill", 1, Color.GREEN);
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.list);
        // The first child of buttons is refresh and the second is clear.
        View refresh = ((ViewGroup) activity.findViewById(R.id.buttons)).getChildAt(0);

        addPicture("Blue Sea", 0, Color.BLUE);
        refresh.performClick();
        idle();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Blue Sea", ((ImageItem) list.getItemAtPosition(0)).getCopyright());
        // Three images plus metadata.xml.
        assertEquals(4, cacheDir().list().length);

        goOffline();
        refresh.performClick();
        idle();
        // Offline, refresh shows the no-connection toast and keeps the three items.
        assertEquals(context.getString(R.string.dlg_msg_no_wifi_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getCount());
        // The last item's url is a local cache path that exists, so the offline list is built from
        // the cache.
        assertTrue(new File(((ImageItem) list.getItemAtPosition(2)).getUrl()).exists());
    }

    @Test
    public void clearDeletesTheCacheAndEmptiesTheList() throws Exception {
        addPicture("Red Lake", 0, Color.RED);
        MainActivity activity = launch();
        // The empty view stays invisible while the list has an item.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.empty).getVisibility());

        ((ViewGroup) activity.findViewById(R.id.buttons)).getChildAt(1).performClick();
        // Clear removes every file in the cache, metadata.xml included.
        assertEquals(0, cacheDir().list().length);
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }
}
