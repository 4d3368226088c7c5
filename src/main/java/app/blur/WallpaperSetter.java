package app.blur;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.ikeyboard.theme.glitter_marble.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WallpaperSetter {
    public static void applyWallpaper(final Context context) {
        // Each call creates a new single-thread executor, so decoding, saving and setting the
        // wallpaper run off the caller's thread; repeated calls run in parallel. It is shut down
        // once its one task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            public void run() {
                File file = WallpaperSetter.createWallpaperFile(context);
                if (file != null) {
                    WallpaperSetter.setWallpaper(context, file);
                }
            }
        });
        executor.shutdown();
    }

    private static int getWallpaperResId(Resources resources, String packageName) {
        int fallback = R.drawable.keyboard_background;
        try {
            // A "wallpaper" drawable in the running package wins; an identifier of 0 or any lookup
            // failure falls back to keyboard_background.
            int identifier = resources.getIdentifier("wallpaper", "drawable", packageName);
            return identifier != 0 ? identifier : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns null when external files storage is unavailable, decoding or saving fails, or
     * anything throws; callers must check for null.
     */
    public static File createWallpaperFile(Context context) {
        File file = null;
        try {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                Resources resources = context.getResources();
                String packageName = context.getPackageName();
                Bitmap bitmap = BitmapFactory.decodeResource(resources, getWallpaperResId(resources, packageName));
                File wallpaperFile = new File(externalFilesDir, "wallpaper.jpg");
                if (ImageSaver.saveBitmap(bitmap, wallpaperFile)) {
                    file = wallpaperFile;
                }
            }
        } catch (Exception ignored) {
        }
        return file;
    }

    public static boolean setWallpaper(Context context, File file) {
        boolean success = false;
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context.getApplicationContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24+ the lock screen and then the system are set from fresh streams, since
                // each set consumes its stream; below 24 only the single-target overload exists.
                // The streams are closed once set.
                try (FileInputStream lock = new FileInputStream(file);
                     FileInputStream system = new FileInputStream(file)) {
                    wallpaperManager.setStream(lock, null, true, WallpaperManager.FLAG_LOCK);
                    wallpaperManager.setStream(system, null, true, WallpaperManager.FLAG_SYSTEM);
                }
            } else {
                try (FileInputStream stream = new FileInputStream(file)) {
                    wallpaperManager.setStream(stream);
                }
            }
            success = true;
        } catch (Exception ignored) {
        }
        return success;
    }
}
