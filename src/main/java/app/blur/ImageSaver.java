/*
 * Writes a bitmap to a file as a full-quality JPEG.
 */
package app.blur;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {

    /**
     * Writes bitmap to file as JPEG; true when written.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress reports its own failure as false. Try-with-resources closes the stream
            // either way.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            // A file that can't be opened, or a failed write or close, yields false instead of an
            // exception.
            return false;
        }
    }
}
