/*
 * Shared helpers: saving and loading the signed-in User with Java serialization, showing toasts
 * from any thread, and loading images through one AsynImageLoader. The loader belongs to the
 * lazily created singleton, so all callers share its cache. The User methods and showToast are
 * static and need no instance.
 */
package hk.com.selsaza.disney_english_mobie.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import hk.com.selsaza.disney_english_mobie.bean.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 工具类：登录用户的读写、图片加载和提示
 */
public class Tools {
    private static final String TAG = Tools.class.getSimpleName();
    private static Tools instance;
    private final AsynImageLoader imageLoader = new AsynImageLoader();

    /**
     * Synchronized so that two threads calling it first at the same moment cannot create two
     * instances and two caches.
     */
    public static synchronized Tools getInstance() {
        if (instance == null) {
            instance = new Tools();
        }
        return instance;
    }

    /**
     * 先显示默认图片，下载完成后显示网络图片并回调
     */
    public void loadImage(ImageView imageView, String url, int defaultResId,
                          AsynImageLoader.ImageLoadCallback callback) {
        imageLoader.loadImage(imageView, url, defaultResId, callback);
    }

    public static void writeUser(User user, File file) {
        ObjectOutputStream out = null;
        try {
            // Overwrites the file; a failure is only logged and the caller is not told.
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(user);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } finally {
            close(out);
        }
    }

    /**
     * @return 读取失败时为null
     */
    public static User readUser(File file) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            // A missing file, unreadable data, or a file holding another class all give null
            // instead of an exception.
            return (User) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log.e(TAG, e.toString());
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * 可在任意线程调用
     */
    public static void showToast(final Context context, final String text) {
        // Posting to the main looper lets background threads show a toast, which needs a thread
        // with a looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Accepts null so finally blocks can call it when the stream was never opened; a failure to
     * close is only logged.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
