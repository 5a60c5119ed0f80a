/*
 * Opens a full-screen dialog holding one ImageView. The file is decoded twice: first only for its
 * size, then at a sample size that fits it to the screen.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Shows an image file full screen, scaled down to the screen; a tap closes it. */
public final class ImageViewer {
    private ImageViewer() {
    }

    public static void open(Context context, String path) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(context);
        Point screen = DisplayUtils.getScreenSize(context);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        // Integer division gives the shrink factor, for example a 4000x3000 image on a 1080x1920
        // screen gives max(3, 1) = 3. An image smaller than the screen gives 0, which is raised to
        // 1.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth / screen.x, options.outHeight / screen.y));
        options.inJustDecodeBounds = false;
        image.setImageBitmap(decode(path, options));
        image.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(image);
        DialogManager.show(dialog);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            // A read error yields no bitmap, so the view shows nothing instead of the dialog
            // failing.
            return null;
        }
    }
}
