/*
 * Reacts to every broadcast it receives, whatever its action, by calling scheduleAlarm, which sets
 * the hourly update alarm or cancels it when updates are off.
 */
package bg.renlalio.android.wallpapermanager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastHandler extends BroadcastReceiver {
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		UpdateWallpaperService.scheduleAlarm(context);
	}

}
