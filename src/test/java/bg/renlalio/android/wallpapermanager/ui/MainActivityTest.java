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

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends BingTestBase {

    private MainActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        idle();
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
        assertEquals("Green Hill", rowText(list, 0));
        assertEquals("Red Lake", rowText(list, 1));
        assertEquals(3, cacheDir().list().length);
        assertTrue(new HashSet<>(Arrays.asList(cacheDir().list())).contains("metadata.xml"));

        ViewGroup viewport = activity.findViewById(R.id.viewport);
        assertEquals(2, viewport.getChildCount());
        viewport.getChildAt(1).performClick();
        assertEquals(1, viewport.getChildCount());

        ViewGroup second = launch().findViewById(R.id.viewport);
        assertEquals(1, second.getChildCount());
    }
}
