/*
 * Holds the fixed path where a downloaded upgrade package is saved, under the primary storage
 * root.
 */
package hk.com.selsaza.disney_english_mobie.util;

import java.io.File;

public class Constants {

    /** 新版本安装包的保存路径 */
    public static final String APK_SAVE_PATH = StorageUtils.getPrimaryStoragePath()
            + File.separator + "video_pen_cache" + File.separator + "upgrade.apk";
}
