/*
 * Sets the device wallpaper from a file path passed in the intent or, when updates are enabled and
 * FileUtils.isOnline reports true, from the first image an ImageManager returns if it sorts newer
 * than the last one applied. scheduleAlarm arranges for this service to start every hour at a
 * quarter past, or cancels that alarm when updates are disabled. After a wallpaper is set, its
 * path is saved as the last wallpaper and a notification may be shown.
 */
package bg.renlalio.android.wallpapermanager.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import bg.renlalio.android.wallpapermanager.R;
import bg.renlalio.android.wallpapermanager.model.ImageItem;
import bg.renlalio.android.wallpapermanager.model.ImageManager;
import bg.renlalio.android.wallpapermanager.model.WallpaperSetter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class UpdateWallpaperService extends IntentService {

	/**
	 * A fixed id makes each new notification replace the previous one instead of stacking.
	 */
	private static int NOTIFICATION_ID = 565754;
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * The system creates services through this no-argument constructor.
	 */
	public UpdateWallpaperService() {
		this("Update Wallpaper");
	}

	public UpdateWallpaperService(String name) {
		super(name);
	}

	public static void scheduleAlarm(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Set the alarm to start at ~:15 minutes
		Calendar calendar = Calendar.getInstance();
		// At 10:20 the first run is 11:15; at 10:05 it is 10:15 the same hour. Calendar.add also
		// rolls the day over after 23:15.
		if (calendar.get(Calendar.MINUTE) >= 15) {
			calendar.add(Calendar.HOUR_OF_DAY, 1);
		}
		calendar.set(Calendar.MINUTE, 15);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		Intent intent = new Intent(context, UpdateWallpaperService.class);
		// The same intent and request code are used on every call, so cancel or a new setRepeating
		// acts on the alarm set by an earlier call.
		PendingIntent alarmIntent = PendingIntent.getService(context, 2, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		if (Prefs.isUpdateEnabled(context)) {
			long startTime = calendar.getTime().getTime();
			FileUtils.logInfo("WM.UpdateWallpaperService: ", " alarm scheduled from "
					+ dateFormat.format(calendar.getTime()));
			// Repeat every hour
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, startTime, AlarmManager.INTERVAL_HOUR, alarmIntent);
		} else {
			alarmMgr.cancel(alarmIntent);
		}
	}
	
	private static void showNotification(Context context, String message) {
		Resources resources = context.getResources();
		// The silhouette icon is used from Lollipop on, the launcher icon before.
		boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(isLollipop ? R.drawable.ic_silhouette : R.mipmap.ic_launcher)
			.setContentTitle(resources.getString(R.string.wallpaper_updated))
			.setContentText(message)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
			.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0))
			.setAutoCancel(true);			
		NotificationManager nm = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		nm.notify(NOTIFICATION_ID, builder.build());		
	}

	private static void applyWallpaper(Context context, String wallpaperName, String copyright) {
		WallpaperManager manager = WallpaperManager.getInstance(context);
		Bitmap bmp = null;
		try {
			ImageSize screenSize = FileUtils.getScreenSize(context);
			BitmapFactory.Options options = new BitmapFactory.Options();
			bmp = BitmapFactory.decodeFile(wallpaperName, options);
			// Scales only when the image is at least the screen size on both sides: with a
			// 1080x1920 screen, a 2160x3840 image becomes exactly 1080x1920, while 720x1280 is set
			// as decoded.
			if (screenSize.fitsWithin(new ImageSize(options.outWidth, options.outHeight))) {
				bmp = Bitmap.createScaledBitmap(bmp, screenSize.width, screenSize.height, false);
			}			
			WallpaperSetter.apply(context, bmp);
			manager.setBitmap(bmp);
			// Reached only when decoding and setting succeeded, so a failure leaves the recorded
			// last wallpaper unchanged.
			Prefs.setLastWallpaper(context, wallpaperName);
			if (Prefs.isNotificationEnabled(context)) {
				showNotification(context, copyright);
			}
		} catch (Exception ex) {
			FileUtils.logError("WM.UpdateWallpaperService: ", "Exception while decoding bitmap.", ex);
		} finally {
			// Recycled on success and failure alike; the bitmap is not used after setBitmap.
			if (bmp != null) {
				bmp.recycle();
			}
		}		
	}
	
	/**
	 * False for a missing or empty URL or one equal to the last wallpaper; true when no last
	 * wallpaper is stored. Otherwise the comparator decides, and if comparing throws, the result
	 * stays true.
	 */
	private static boolean isNewerWallpaper(Context context, ImageItem newItem, Comparator<File> comp) {
		boolean result = true;
		String lastWallpaperName = Prefs.getLastWallpaper(context);
		String newWallpaperName = null;
		if (newItem != null) {
			newWallpaperName = newItem.getUrl();
		}
		if ((newWallpaperName == null) || (newWallpaperName.equals("")) || (newWallpaperName.equals(lastWallpaperName))) {
			result = false;
		} else if ((lastWallpaperName != null) && (!lastWallpaperName.equals(""))) {
			try {
				File lastFile = new File(lastWallpaperName);
				File newFile = new File(newWallpaperName);
				// The comparators order files newest first, so the new file is newer when the last
				// one sorts after it.
				result = comp.compare(lastFile, newFile) > 0;
			} catch (Exception ex) {
				FileUtils.logError("WM.UpdateWallpaperService: ", "Cannot compare wallpapers.", ex);
			}
		}
		return result;
	}

	public static void startUpdate(Context context) {
		if (Prefs.isUpdateEnabled(context)) {
			context.startService(new Intent(context, UpdateWallpaperService.class));			
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		ImageManager manager = ImageManager.create(this);

		FileUtils.logInfo("WM.UpdateWallpaperService: ", "called at "
				+ dateFormat.format(Calendar.getInstance().getTime()));

		// Firstly we're checking for path comming with the intent
		String path = intent.getStringExtra("path");

		// An explicit path is applied even when updates are disabled or offline, and skips the
		// newer check.
		if ((path != null) && (!path.equals(""))) {
			applyWallpaper(this, path, null);

		} else {
			if (Prefs.isUpdateEnabled(this) && FileUtils.isOnline(this)) {
				// We load only first image from the list of available images
				List<ImageItem> wallpapers = manager.getImages(ImageManager.ImageCount.SingleImage);
				// A null item makes isNewerWallpaper return false, so getUrl below is only reached
				// with a real item.
				ImageItem wallpaper = ((wallpapers != null) && (wallpapers.size() > 0)) ? wallpapers
						.get(0) : null;

				if (isNewerWallpaper(this, wallpaper, manager.getFileComparator())) {
					applyWallpaper(this, wallpaper.getUrl(), wallpaper.getCopyright());
				}
			}
		}
	}

}
