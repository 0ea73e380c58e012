/*
 * Main screen listing wallpaper images from several ImageManager sources and letting the user
 * refresh or clear them. onCreate sets up the toolbar, the help overlay, the managers, the bitmap
 * cache and the adapter, then wires the list listeners and starts the update service before
 * calling downloadImages last. downloadImages starts one ItemListTask per manager, and each task
 * reports through downloadCallback, which moves to the UI thread to add that manager's items under
 * its name. A PopupHelper shows a per-item menu on long press, positioned at the last recorded
 * touch, and is dismissed on scrolling, on taps on the main view, on menu selection and on resume.
 */
package bg.renlalio.android.wallpapermanager.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bg.renlalio.android.wallpapermanager.R;
import bg.renlalio.android.wallpapermanager.model.ImageItem;
import bg.renlalio.android.wallpapermanager.model.ImageManager;
import bg.renlalio.android.wallpapermanager.service.BitmapCache;
import bg.renlalio.android.wallpapermanager.service.FileUtils;
import bg.renlalio.android.wallpapermanager.service.ItemListTask;
import bg.renlalio.android.wallpapermanager.service.ListCallback;
import bg.renlalio.android.wallpapermanager.service.LruBitmapCache;
import bg.renlalio.android.wallpapermanager.service.Prefs;
import bg.renlalio.android.wallpapermanager.service.UpdateWallpaperService;

import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Shared by the long-click listener, the touch listener and every dismiss call, so the popup
     * always uses the most recent touch point.
     */
    private PopupHelper itemMenuHelper = new PopupHelper(MainActivity.this);

    /**
     * Only rows holding an ImageItem open the popup and consume the long press. Any other row
     * returns false, leaving the press unconsumed.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long l) {
            Object listItem = parent.getItemAtPosition(position);
            if (listItem instanceof ImageItem) {
                itemMenuHelper.showPopup(listView, (ImageItem) listItem, view);
                return true;
            } else {
                return false;
            }
        }
    };

    private ImageListAdapter imageAdapter;
    private List<ImageManager> imageManagers;
    private BitmapCache imageRepository;
    private View progressBar;
    private TextView emptyView;
    private ListView listView;
    private View mainView;
    private View buttonsView;

    /**
     * Called once per manager, possibly off the UI thread, so every view change is posted with
     * runOnUiThread. The progress bar is hidden and the buttons are re-enabled as soon as any one
     * manager reports, even if others are still running.
     */
    private ListCallback<ImageItem> downloadCallback = new ListCallback<ImageItem>() {
        @Override
        public void onResult(final ImageManager manager, final List<ImageItem> result) {
            Runnable showResult = new Runnable() {
                @Override
                public void run() {
                    imageAdapter.addItems(manager.getName(), result);
                    updateEmptyView();
                    setButtonsEnabled(true);
                    progressBar.setVisibility(View.GONE);
                }
            };
            runOnUiThread(showResult);
        }
    };

    /**
     * Only direct children of buttonsView are toggled, and nothing happens unless it is a
     * ViewGroup.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (buttonsView != null && buttonsView instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) buttonsView;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                child.setEnabled(enabled);
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.mipmap.ic_launcher_2);
            actionBar.setDisplayUseLogoEnabled(true);
        }
    }

    private void dismissMenu() {
        itemMenuHelper.dismissPopup();
    }

    /**
     * Shown only when the stored last-shown version is lower than the current version code.
     * Storing the current code afterwards means the overlay appears once per app version.
     */
    private void showHelpOverlay() {
        int versionCode = FileUtils.getVersionCode(this);
        if (Prefs.getHelpLastShown(this) < versionCode) {
            ViewGroup overlayLayout = PopupHelper.inflateOverlay(this, R.id.viewport, R.layout.overlay_help, 0.8f, null);

            for (int i = 0 ; i < overlayLayout.getChildCount(); i++) {
                View child = overlayLayout.getChildAt(i);
                PopupHelper.applyAlpha(child, 0.8f);
            }

            Prefs.setHelpLastShown(MainActivity.this, versionCode);
        }
    }

    /**
     * Being offline only shows a toast; the tasks are still started. The buttons stay disabled
     * until a task reports back, and the catch block restores them only if starting a task throws.
     */
    private void downloadImages() {
        if (!FileUtils.isOnline(MainActivity.this)) {
            Toast.makeText(this, getString(R.string.dlg_msg_no_wifi_connection), Toast.LENGTH_SHORT).show();
        }
        progressBar.setVisibility(View.VISIBLE);
        updateEmptyView();
        setButtonsEnabled(false);

        try {
            for (ImageManager manager : imageManagers) {
                ItemListTask imageTask = new ItemListTask();
                imageTask.setListener(downloadCallback);
                imageTask.execute(manager);
            }
        } catch (Exception e) {
            FileUtils.logError("WM.MainActivity: ", "Exception while downloading. Returning null.", e);
            setButtonsEnabled(true);
            updateEmptyView();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the empty message's space in the layout while it is hidden.
     */
    private void updateEmptyView() {
        emptyView.setVisibility(imageAdapter.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Clears every manager's stored items and then the adapter, so the list and the empty message
     * show the cleared state. The View argument is not used.
     */
    public void ClearCache(View v) {
        setButtonsEnabled(false);
        for (ImageManager manager : imageManagers) {
            manager.clearAll();
        }

        imageAdapter.clear();
        updateEmptyView();
        setButtonsEnabled(true);
    }

    public void UpdateImages(View v) {
        downloadImages();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupToolbar();
        showHelpOverlay();

        // The managers must exist before downloadImages, which iterates imageManagers.
        imageManagers = ImageManager.createAll(this);

        imageRepository = LruBitmapCache.create();
        imageAdapter = new ImageListAdapter(MainActivity.this, null, imageRepository);

        listView = (ListView)findViewById(R.id.list);
        emptyView = (TextView)findViewById(R.id.empty);
        progressBar = findViewById(R.id.progress_bar);

        buttonsView = findViewById(R.id.buttons);
        // The buttons start disabled and are enabled only when a download task reports back.
        setButtonsEnabled(false);

        listView.setAdapter(imageAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
               dismissMenu();
            }
        });

        mainView = findViewById(R.id.main_view);
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenu();
            }
        });

        // Records the first pointer's coordinates on every touch so the popup can be placed there.
        // Returning false passes the event on to the list, so scrolling and long clicks still
        // work.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                event.getPointerCoords(0, coords);
                itemMenuHelper.setTouchPoint(coords);
                return false;
            }
        });

        listView.setOnItemLongClickListener(itemLongClickListener);

        Prefs.saveAll(this);

        // Only when updates are enabled is the service started immediately and an alarm scheduled
        // for later runs.
        if (Prefs.isUpdateEnabled(this)) {
            UpdateWallpaperService.startUpdate(this);
            UpdateWallpaperService.scheduleAlarm(this);
        }

        downloadImages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        dismissMenu();

        switch (item.getItemId()) {
            case R.id.navigation_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // itemMenuHelper is assigned at construction, so this recreates it only if it has become
        // null.
        if (itemMenuHelper == null) {
            itemMenuHelper = new PopupHelper(this);
        }

        dismissMenu();
    }
}
