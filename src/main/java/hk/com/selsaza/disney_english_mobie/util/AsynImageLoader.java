/*
 * Loads images from URLs into ImageViews on two background threads and keeps every decoded bitmap
 * in an in-memory map keyed by URL. loadImage answers from the map at once, or shows the default
 * image and queues a download. The download thread stores the bitmap and posts the display step to
 * the main thread.
 */
package hk.com.selsaza.disney_english_mobie.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步图片加载，下载过的图片缓存在内存中
 */
public class AsynImageLoader {
    private static final String TAG = AsynImageLoader.class.getSimpleName();

    public interface ImageLoadCallback {
        void imageLoadComplete();
    }

    /**
     * Grows without limit. It is guarded by its own lock because both download threads and the
     * calling thread use it.
     */
    private final Map<String, Bitmap> cache = new HashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A cached image is shown at once without a callback; otherwise the default image shows until
     * the download arrives, and the callback follows it.
     */
    public void loadImage(final ImageView imageView, final String url, int defaultResId,
                          final ImageLoadCallback callback) {
        // The tag records which URL the view wants now, so a reused view that has been given a new
        // URL ignores older downloads that finish late.
        imageView.setTag(url);
        Bitmap cached;
        synchronized (cache) {
            cached = cache.get(url);
        }
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(defaultResId);
        // A null URL keeps the default image and starts no download.
        if (url == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                // A failed or undecodable download leaves the default image, caches nothing and
                // skips the callback, so the next call tries again.
                if (bitmap == null) {
                    return;
                }
                synchronized (cache) {
                    cache.put(url, bitmap);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback still runs when the view has moved on to another URL.
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                        if (callback != null) {
                            callback.imageLoadComplete();
                        }
                    }
                });
            }
        });
    }

    private Bitmap download(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e(TAG, "load " + url + " " + e);
            return null;
        }
    }
}
