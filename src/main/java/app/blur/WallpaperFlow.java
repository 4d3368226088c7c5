/*
 * prepare queues one decode-and-blur job on a worker. bind paints an activity at once or queues
 * it, and the job's main-thread post stores the bitmap and paints the queue. The static fields are
 * shared by every activity. detach drops an activity that goes away before the bitmap is ready, so
 * the queue no longer holds it.
 */
package app.blur;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.ikeyboard.theme.glitter_marble.R;
import com.bralerix.plugin.manager.App;

import java.util.ArrayList;
import java.util.List;

/**
 * The blurred theme wallpaper as the window background of the app's activities. It is made once,
 * off the main thread, and kept until reset(). All methods run on the main thread.
 */
public class WallpaperFlow {
    /**
     * Hands the finished bitmap back to the main thread, where every static field is read and
     * written without locks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Activities bound before the wallpaper was ready. */
    private static final List<Activity> waiting = new ArrayList<>();
    private static Bitmap wallpaper;
    /**
     * Stops a second prepare during the blur from queuing another job.
     */
    private static boolean preparing;

    public static void prepare(Activity activity) {
        if (wallpaper != null || preparing) {
            return;
        }
        // Set before the job is queued, so a call made right after returns early.
        preparing = true;
        // Only the application's Resources are captured, so the worker holds no activity.
        final Resources resources = activity.getApplicationContext().getResources();
        App.runOnWorker(new Runnable() {
            @Override
            public void run() {
                Bitmap source = BitmapFactory.decodeResource(resources, R.drawable.keyboard_background);
                // BlurUtils shrinks the image by 4, so radius 25 becomes 6 there.
                final Bitmap blurred = BlurUtils.blur(source, 25);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        wallpaper = blurred;
                        preparing = false;
                        // Activities bound while the blur ran are painted now, and then the queue
                        // is emptied.
                        for (Activity activity : waiting) {
                            apply(activity);
                        }
                        waiting.clear();
                    }
                });
            }
        });
    }

    public static void bind(Activity activity) {
        if (wallpaper != null) {
            apply(activity);
        } else {
            waiting.add(activity);
        }
    }

    public static void detach(Activity activity) {
        waiting.remove(activity);
    }

    /**
     * Drops the cached bitmap so the next prepare blurs again. Windows already painted keep their
     * drawable.
     */
    public static void reset() {
        wallpaper = null;
        preparing = false;
    }

    private static void apply(Activity activity) {
        // Each window gets its own BitmapDrawable over the one shared bitmap.
        activity.getWindow().setBackgroundDrawable(new BitmapDrawable(activity.getResources(), wallpaper));
    }
}
