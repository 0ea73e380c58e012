/*
 * Shows a list of downloaded wallpaper images and lets the user pick one. A DownloadImagesTask
 * fetches items through a fresh ImageManager and reports them to a listener. The listener hops to
 * the UI thread to refill the adapter, hide the progress bar and re-enable the buttons. Tapping an
 * item sends its URL to UpdateWallpaperService. The button group is disabled during each download
 * or cache clear and enabled again afterwards.
 */
package bg.renlalio.android.wallpapermanager.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bg.renlalio.android.wallpapermanager.R;
import bg.renlalio.android.wallpapermanager.model.ImageItem;
import bg.renlalio.android.wallpapermanager.service.BitmapCache;
import bg.renlalio.android.wallpapermanager.service.LruBitmapCache;
import bg.renlalio.android.wallpapermanager.service.UpdateWallpaperService;
import bg.renlalio.android.wallpapermanager.srv.DownloadImagesTask;
import bg.renlalio.android.wallpapermanager.srv.ITaskFinishedListener;
import bg.renlalio.android.wallpapermanager.srv.ImageManager;
import bg.renlalio.android.wallpapermanager.srv.PreferenceReader;
import bg.renlalio.android.wallpapermanager.srv.Utils;

import java.util.List;

public class WallpaperListActivity extends Activity { 	

	private static String TAG = "WM.WallpaperListActivity: ";

	private ImageListAdapter adapter;
	private ListView lvImages;
	private BitmapCache cacheManager;
	private View progressBar;
	private TextView empty;
	private ImageManager imageManager;
	private View buttons;
	/**
	 * Declared but not read or written in this class.
	 */
	private boolean forceUpdate;
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallpaper_list);		
		cacheManager = LruBitmapCache.create();
		adapter = new ImageListAdapter(this, null, cacheManager);
		lvImages = (ListView)findViewById(R.id.list);
		empty = (TextView)findViewById(R.id.empty);
		progressBar = findViewById(R.id.progress_bar);
		buttons = findViewById(R.id.buttons);
		// Buttons stay disabled until the first download reports back.
		updateButtons(false);
		lvImages.setAdapter(adapter);
		lvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				ImageItem info = (ImageItem)adapter.getItemAtPosition(position);
				String path = info.getUrl();
				Intent intent = new Intent(WallpaperListActivity.this, UpdateWallpaperService.class);
				// The service receives the image URL under the extra key "path".
				intent.putExtra("path", path);
				startService(intent);
			}
		});

		// Preferences are initialized before GetAutomaticUpdate reads them.
		PreferenceReader.InitPreferences(this);
		if (PreferenceReader.GetAutomaticUpdate(this))
		{
			UpdateWallpaperService.startUpdate(this);
			UpdateWallpaperService.scheduleAlarm(this);
		}
		updateImages();
	}	

	/**
	 * Takes a View so it matches the signature of a click handler; the argument is ignored.
	 */
	public void UpdateImages(View v)
	{
		updateImages();
	}

	public void ClearCache(View v)
	{
		this.updateButtons(false);
		// Relies on imageManager having been set by updateImages, which onCreate always calls.
		this.imageManager.ClearImageCache();
		adapter.clear();
		updateListEmptyText();
		updateButtons(true);
	}

	private void updateImages()
	{
		// Without internet the user only gets a toast; the download is still attempted.
		if (!Utils.HasInternet(this))
		{
			Toast.makeText(this, getString(R.string.dlg_msg_no_wifi_connection), Toast.LENGTH_SHORT).show();
		}
		progressBar.setVisibility(View.VISIBLE);
		updateListEmptyText();
		updateButtons(false);
		try
		{			
			DownloadImagesTask task = new DownloadImagesTask();
			task.SetTaskFinishedListener(taskFinishedListener);
			// Each refresh creates a new ImageManager, replacing the one ClearCache will use.
			imageManager = ImageManager.Create(this);
			task.execute(imageManager);			
		}
		catch (Exception e)
		{
			// The listener will not fire on this path, so the UI is restored here.
			Utils.LogException(TAG, "Exception while downloading. Returning null.", e);
			updateButtons(true);
			updateListEmptyText();
			progressBar.setVisibility(View.GONE);
		}
	}

	private ITaskFinishedListener<ImageItem> taskFinishedListener = new ITaskFinishedListener<ImageItem>(){

		@Override
		public void OnTaskFinished(final List<ImageItem> result) {
			Runnable runMethod = new Runnable() {

				@Override
				public void run() {
					adapter.clear();
					adapter.addItems(null, result);
					updateListEmptyText();
					updateButtons(true);
					progressBar.setVisibility(View.GONE);
				}
			};
			WallpaperListActivity.this.runOnUiThread(runMethod);			
		}		
	};

	private void updateButtons(boolean state)
	{
		// The instanceof test is also false for null, so a missing or non-group view makes this a
		// no-op.
		if (this.buttons == null || !(this.buttons instanceof ViewGroup))
		{
			return;
		}
		ViewGroup grp = (ViewGroup)this.buttons;
		for (int i=0; i< grp.getChildCount(); i++)
		{
			grp.getChildAt(i).setEnabled(state);
		}
	}

	private void updateListEmptyText()
	{
		// INVISIBLE, unlike GONE, keeps the empty label's space in the layout.
		empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
	}
}
