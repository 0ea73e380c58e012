package bg.renlalio.android.wallpapermanager.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.PopupWindow;

import bg.renlalio.android.wallpapermanager.R;
import bg.renlalio.android.wallpapermanager.model.ImageExporter;
import bg.renlalio.android.wallpapermanager.model.ImageItem;
import bg.renlalio.android.wallpapermanager.service.UpdateWallpaperService;

/**
 * Helps to display and style the popup window needed.
 */
public class PopupHelper {

    /**
     * Last touch point; its y coordinate is used to place the popup.
     */
    private Point touchPoint;
    /**
     * Holds the pre-JELLY_BEAN_MR2 dim overlay so clearDim can remove it; it stays null on newer
     * platforms, which use the root overlay.
     */
    private View dimView;
    private Activity activity;
    private PopupWindow popup;

    public PopupHelper(Activity activity) {
        this.activity = activity;
        touchPoint = new Point(0, 0);
    }

    /**
     * Inflates a layout into a <code>ViewGroup</code>
     * @param activity the direct activity
     * @param container the id of the <code>ViewGroup</code> in the layout
     *                  passed
     * @param layout the id of the layout we are going to inflate
     * @param alpha transparency of the new layout
     * @param helper helper whose popup is dismissed on click, or null to
     *               just remove the inflated layout
     * @return the inflated view
     */
    public static ViewGroup inflateOverlay(Activity activity, int container,
                                      int layout, float alpha,
                                      final PopupHelper helper) {
        LayoutInflater inflater = (LayoutInflater) activity.
            getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The container must be a ViewGroup present in the activity's current layout; otherwise
        // the cast or addView fails.
        final ViewGroup parent = (ViewGroup) activity.findViewById(container);

        final ViewGroup content = (ViewGroup) inflater.inflate(layout, null);
        content.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(content);

        // A tap anywhere on the overlay closes it: through the helper when one is given, so the
        // popup and the dim both go, or else by removing just this overlay.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helper != null) {
                    helper.dismissPopup();
                }
                else {
                    parent.removeView(content);
                }
            }
        });
        // The alpha is applied as a zero-length animation that is kept after it ends, so it works
        // on platforms without View.setAlpha.
        applyAlpha(content, alpha);
        return content;
    }

    /**
     * Darkens the entire window.
     * @param amount opacity of the darkening, from 0 to 1
     */
    private void dim(float amount) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ViewGroup root = (ViewGroup) activity.getWindow().
                    getDecorView().getRootView();
            Drawable dim = new ColorDrawable(Color.BLACK);
            dim.setBounds(0, 0, root.getWidth(), root.getHeight());
            // The amount is mapped to 0..255, e.g. 0.3 gives 76 after truncation.
            dim.setAlpha((int) (255 * amount));
            // The drawable is sized to the root's current size and does not follow later resizes;
            // clearDim removes everything in this overlay.
            root.getOverlay().add(dim);
        }
        else {
            // The amount argument is not used on this path; the overlay's opacity is fixed at 0.3.
            dimView = inflateOverlay(activity,
                    R.id.viewport, R.layout.overlay_dim, 0.3f, this);
        }
    }

    /**
     * Sets the transparency of the entire layout.
     * @param view the view that we are applying the transparency to
     * @param alpha the transparency to apply
     */
    public static void applyAlpha(View view, float alpha) {
        // Equal start and end values hold the view at one opacity instead of fading.
        AlphaAnimation a = new AlphaAnimation(alpha, alpha);
        a.setDuration(0);
        a.setFillAfter(true);
        view.startAnimation(a);
    }

    /**
     * Initializes the buttons in the popup.
     * @param popup the popup content view
     * @param item the item the buttons act on
     */
    private void bindButtons(final View popup, final ImageItem item) {
        View set = popup.findViewById(R.id.button_set);
        if (set != null) {
            set.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The image URL is passed to the service under the "path" extra.
                    String path = item.getUrl();
                    Intent intent = new Intent(activity,
                            UpdateWallpaperService.class);
                    intent.putExtra("path", path);
                    activity.startService(intent);
                    dismissPopup();
                }
            });
        }

        View export = popup.findViewById(R.id.button_export);
        if (export != null) {
            export.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup and dim are removed before the export starts.
                    dismissPopup();
                    exportItem(item);
                }
            });
        }
    }

    /**
     * Called when the user wants to export an item.
     * @param item the item to export
     */
    private void exportItem(ImageItem item) {
        new ImageExporter(activity).export(item);
    }

    public void clearDim() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ViewGroup root = (ViewGroup) activity.getWindow().
                    getDecorView().getRootView();
            // This clears every drawable in the root overlay, not only the one dim added.
            root.getOverlay().clear();
        }
        else if (dimView != null) {
            ViewGroup parent = (ViewGroup) dimView.getParent();
            if (parent != null) {
                parent.removeView(dimView);
            }
            // Clearing the field keeps a repeated clearDim call from touching a view that was
            // already removed.
            this.dimView = null;
        }
    }

    public void setTouchPoint(MotionEvent.PointerCoords touchPoint) {
        // Coordinates are truncated to whole pixels; only y is later used for placement.
        this.touchPoint.set((int) touchPoint.x, (int) touchPoint.y);
    }

    public boolean showPopup(final View anchor, final ImageItem item,
                             View skipMarginView) {
        LayoutInflater inflater = (LayoutInflater) activity.
                getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popup = inflater.inflate(R.layout.content_popup, null);
        popup.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Measuring with no constraints gives the popup's natural size, which is needed before it
        // is placed.
        popup.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);

        int popupHeight = popup.getMeasuredHeight();
        int popupWidth = popup.getMeasuredWidth();

        int[] location = new int[2];
        anchor.getLocationInWindow(location);

        // Calculate popup coordinates based on anchor coordinates
        int popupX = location[0];
        // The touch y is added to the anchor's window y, so it is treated as relative to the
        // anchor.
        int popupY = location[1] + touchPoint.y;
        int anchorHeight = anchor.getHeight();

        // If the popup would reach below the anchor, show it above the touch point
        if (popupY + popupHeight > location[1] + anchorHeight)
            popupY = popupY - popupHeight;

        // An earlier popup that is still showing is closed first; the field keeps only the latest.
        dismissPopup();
        this.popup = new PopupWindow(popup,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation exists only from LOLLIPOP on.
            this.popup.setElevation(5.0f);
        }

        this.popup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT,
                popupX, popupY);
        // The dim is added after the popup is shown; root overlays on newer platforms draw over
        // the activity window, not over the popup's own window.
        dim(0.3f);
        bindButtons(popup, item);
        return true;
    }

    public void dismissPopup() {
        if (popup != null) {
            popup.dismiss();
        }
        // The dim is cleared even when no popup was ever shown.
        clearDim();
    }
}
