/*
 * Returns a new 1×1 ARGB_8888 bitmap, which starts fully transparent.
 */
package app.talrilin.messenger;

import android.graphics.Bitmap;

final class VideoPoster {
    static Bitmap transparent() {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }
}
