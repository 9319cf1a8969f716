/*
 * Finds storage roots: the primary external storage path, plus secondary volumes listed in the
 * environment.
 */
package hk.com.selsaza.disney_english_mobie.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 存储卡路径
 */
public class StorageUtils {

    public static String getPrimaryStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Every mounted volume, the primary first; secondary volumes are those the system names in
     * SECONDARY_STORAGE.
     */
    public static List<String> getExtStoragePathList() {
        List<String> list = new ArrayList<>();
        list.add(getPrimaryStoragePath());
        // When the variable is unset or empty, only the primary path is returned.
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary)) {
            // The variable holds several paths joined by the path separator. A path equal to one
            // already listed, such as the primary root, is skipped, as is any path that is not a
            // mounted directory.
            for (String path : secondary.split(File.pathSeparator)) {
                File dir = new File(path);
                if (!list.contains(path) && dir.isDirectory() && Environment.MEDIA_MOUNTED
                        .equals(Environment.getExternalStorageState(dir))) {
                    list.add(path);
                }
            }
        }
        return list;
    }
}
