/*
 * Tests UpdateWallpaperService against the archive. Opening MainActivity starts the service
 * without a path and schedules an hourly alarm at quarter past. Each run of the alarm's intent
 * sets the newest image only when it is newer than the last one. An hourly run also removes cache
 * files that have left the feed. After a boot broadcast the alarm is scheduled again, and with
 * updates switched off it is cancelled and nothing is set.
 */
package bg.renlalio.android.wallpapermanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import bg.renlalio.android.wallpapermanager.BingTestBase;
import bg.renlalio.android.wallpapermanager.model.ImageManager;
import bg.renlalio.android.wallpapermanager.ui.MainActivity;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class UpdateWallpaperServiceTest extends BingTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The cache file for a day daysAgo back, named yyyyMMdd in the default time zone plus ".jpg",
     * the naming these tests expect the cache to use.
     */
    private File cached(int daysAgo) {
        Date day = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo));
        return new File(cacheDir(), new SimpleDateFormat("yyyyMMdd").format(day) + ".jpg");
    }

    @Test
    public void hourlyUpdateSetsTheNewestImageWhenItIsNewer() throws Exception {
        setPref("notification", true);
        addPicture("Red Lake", 1, Color.RED);
        // setup runs the activity through creation and resume, which starts the service and
        // schedules the alarm.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(UpdateWallpaperService.class.getName(), started.getComponent().getClassName());
        assertNull(started.getStringExtra("path"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The first trigger falls at minute 15 of an hour, later than now and no more than one
        // hour ahead.
        assertEquals(15, at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR);

        run(started);
        assertEquals(cached(1).getAbsolutePath(), Prefs.getLastWallpaper(context));
        Bitmap first = wallpaper();
        Notification notification = shadowOf((NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Red Lake", shadowOf(notification).getContentText());

        // The PendingIntent the alarm would fire, so the test can repeat the hourly run by hand.
        Intent fromAlarm = shadowOf(alarm.operation).getSavedIntent();
        run(fromAlarm);
        // With nothing newer, the same bitmap instance shows that the wallpaper was not set again.
        assertSame(first, wallpaper());

        addPicture("Green Hill", 0, Color.GREEN);
        run(fromAlarm);
        assertEquals(cached(0).getAbsolutePath(), Prefs.getLastWallpaper(context));
        assertNotSame(first, wallpaper());
    }

    @Test
    public void hourlyUpdateRemovesImagesThatLeftTheFeedBeforeCurrentOnes() throws Exception {
        for (int day = 0; day < 5; day++) {
            addPicture("Picture " + day, day, Color.BLUE);
        }
        // Listing all images fills the cache with the five pictures and metadata.xml.
        ImageManager.create(context).getImages(ImageManager.ImageCount.AllImages);
        // Two copies dated 10 and 11 days back stand for images that have left the feed.
        Files.copy(cached(0).toPath(), cached(10).toPath());
        Files.copy(cached(0).toPath(), cached(11).toPath());

        run(new Intent(context, UpdateWallpaperService.class));

        Set<String> names = new HashSet<>(Arrays.asList(cacheDir().list()));
        for (int day = 0; day < 5; day++) {
            assertTrue(names.contains(cached(day).getName()));
        }
        // The five current files and metadata.xml make six names, which leaves no room for either
        // old copy.
        assertEquals(6, names.size());
    }

    @Test
    public void bootSetsTheAlarmAgainAndUpdatesOffCancelIt() throws Exception {
        addPicture("Red Lake", 0, Color.RED);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // A boot broadcast schedules exactly one alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());

        setPref("update_wallpaper", false);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        run(new Intent(context, UpdateWallpaperService.class));
        // With updates off, the service sets nothing: the last wallpaper stays empty and the
        // shadow holds no bitmap.
        assertEquals("", Prefs.getLastWallpaper(context));
        assertNull(wallpaper());
    }
}
