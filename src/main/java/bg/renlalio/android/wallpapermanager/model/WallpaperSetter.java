/*
 * Declares a static apply entry that receives a Context and a Bitmap.
 */
package bg.renlalio.android.wallpapermanager.model;

import android.content.Context;
import android.graphics.Bitmap;

public class WallpaperSetter {
    public static void apply(Context ctx, Bitmap bitmap) {
    }
}
