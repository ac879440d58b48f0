/*
 * Keeps a process-wide pool of up to two screen-sized ARGB bitmaps wrapped in ViewSnapshot, so
 * views can be captured for flipping without allocating each time. getInstance builds the single
 * instance, which fills the pool and refills it when a configuration change reports a new screen
 * size. captureView and obtainBitmap take from the pool, recycle puts snapshots back, and
 * createScreenshot always allocates a bitmap sized to the view. Every width and height used for a
 * bitmap is rounded up to an even number.
 */
package flipboard.app.flipping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.util.LinkedList;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class ScreenshotPool {
    private static ScreenshotPool instance;

    private final int mode;

    /**
     * Called with the error when allocating a pool bitmap runs out of memory, before the single
     * retry; when null, no callback is made.
     */
    public static Function1<OutOfMemoryError, Unit> oomListener;

    private ScreenshotPool(Context context, int mode) {
        this.mode = mode;

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // Create two extra bitmaps for later use.
        bitmapPool = new LinkedList<ViewSnapshot>();
        // Both screen dimensions must be positive, otherwise fillPool leaves the pool empty and
        // obtainBitmap allocates on demand instead.
        fillPool(2);

        // The receiver is registered on the application context for the life of the singleton, so
        // any configuration change re-reads the display size.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                onScreenSizeChanged(metrics.widthPixels, metrics.heightPixels);
            }
        }, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    private final LinkedList<ViewSnapshot> bitmapPool;
    private int screenWidth, screenHeight;
    private void fillPool(int targetCount) {
        // We don't know screen height at this time. It's okay though.
        if (screenWidth <= 0 || screenHeight <= 0) {
            return;
        }
        synchronized (bitmapPool) {
            for (int i = 0; i < targetCount; i++) {
                // Odd sizes go up by one, e.g. 1081 becomes 1082; at 4 bytes per pixel a 1080x1920
                // bitmap takes about 8.3 MB.
                int width = screenWidth % 2 == 0? screenWidth : screenWidth + 1;
                int height = screenHeight % 2 == 0? screenHeight : screenHeight + 1;
                try
                {
                    Bitmap bitmap = Bitmap.createBitmap(width,
                            height, Bitmap.Config.ARGB_8888);
                    bitmapPool.add(new ViewSnapshot(bitmap, mode));

                }
                catch(OutOfMemoryError ex)
                {
                    if (oomListener != null) {
                        oomListener.invoke(ex);
                    }
                    // Retries once after notifying the listener; if this allocation also fails,
                    // the error propagates out of fillPool.
                    Bitmap bitmap = Bitmap.createBitmap(width,
                            height, Bitmap.Config.ARGB_8888);
                    bitmapPool.add(new ViewSnapshot(bitmap, mode));
                }
            }
        }
    }

    /**
     * Only the first call creates the instance, so the mode given then is passed to every
     * ViewSnapshot and later mode arguments are ignored.
     */
    public static synchronized ScreenshotPool getInstance(Context context, int mode) {
        if (instance == null) {
            // Holding the application context keeps the singleton and its receiver from retaining
            // an Activity.
            instance = new ScreenshotPool(context.getApplicationContext(), mode);
        }
        return instance;
    }

    public static void recycle(ViewSnapshot view) {
        // Keeps at most two pooled snapshots, and only ones that can fit the current screen; any
        // other snapshot is simply not kept.
        if (instance != null && instance.bitmapPool.size() < 2 && view.canFit(instance.screenWidth, instance.screenHeight)) {
            synchronized (instance.bitmapPool) {
                instance.bitmapPool.add(view);
            }
        }
    }

    public ViewSnapshot createScreenshot(View view) {
        // A zero-sized view is measured and laid out at exactly the screen size so that the
        // capture has real dimensions.
        if (view.getHeight() == 0 || view.getWidth() == 0) {
            Log.w("flipping", "Creating a screenshot from a view width no height or width. Shouldn't happen. Doing a layout myself to fix it");
            view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, screenWidth, screenHeight);
        }
        int width = view.getWidth() % 2 == 0? view.getWidth() : view.getWidth() + 1;
        int height = view.getHeight() % 2 == 0? view.getHeight() : view.getHeight() + 1;
        // Always a fresh bitmap, never a pooled one, so the caller gets a snapshot matching the
        // view's even-rounded size.
        Bitmap screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ViewSnapshot snapshot = new ViewSnapshot(screenshot, mode);
        snapshot.drawView(view, width, height);
        return snapshot;
    }

    public ViewSnapshot obtainBitmap() {
        synchronized (bitmapPool) {
            if (bitmapPool.isEmpty()) {
                int width = screenWidth % 2 == 0? screenWidth : screenWidth + 1;
                int height = screenHeight % 2 == 0? screenHeight : screenHeight + 1;
                // An empty pool does not fail here: a new screen-sized snapshot is created,
                // whereas captureView returns null in the same case.
                return new ViewSnapshot(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), mode);
            }
            return bitmapPool.poll();
        }
    }

    public boolean hasBitmaps() {
        synchronized (bitmapPool) {
            return !bitmapPool.isEmpty();
        }
    }

    public ViewSnapshot captureView(View view) {
        if (view.getHeight() == 0 || view.getWidth() == 0) {
            Log.w("flipping", "Trying to create a screenshot from a view with no height or no width");
            return null;
        }
        ViewSnapshot screenshot;
        synchronized (bitmapPool) {
            // The lock is held only for the poll; drawing the view happens outside it.
            screenshot = bitmapPool.poll();
        }
        if (screenshot == null) {
            Log.i("flipping", "Unable to make screenshot of the view, there are no bitmaps available.");
            return null;
        }
        int width = view.getWidth() % 2 == 0? view.getWidth() : view.getWidth() + 1;
        int height = view.getHeight() % 2 == 0? view.getHeight() : view.getHeight() + 1;
        screenshot.drawView(view, width, height);
        return screenshot;
    }

    void onScreenSizeChanged(int width, int height) {

        if (screenWidth != width || screenHeight != height) {
            screenWidth = width;
            screenHeight = height;
            // Old snapshots are dropped because they may not fit the new size, then two are
            // rebuilt at the new dimensions.
            bitmapPool.clear();

            fillPool(2);
        }
    }
}
