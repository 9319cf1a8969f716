/*
 * Checks a server for a newer app version and downloads the package. An
 * ACTION_UPGRADE_CHECK_VERSION start command reads an UpgradeRequest and runs checkVersion on a
 * new thread. When the server reports a higher version_code, checkVersion stores apk_url in
 * mApkUrl and broadcasts ACTION_NEW_VERSION. A bound client then registers an IUpgradeCallback and
 * calls download, which runs downloadApk on another thread. The client polls getTotalSize and
 * getDownloadedSize, and the end is reported through onFinish or onError; download only succeeds
 * after a check in this service instance has found a newer version.
 */
package hk.com.selsaza.disney_english_mobie.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import hk.com.selsaza.disney_english_mobie.aidl.IUpgradeCallback;
import hk.com.selsaza.disney_english_mobie.aidl.IUpgradeService;
import hk.com.selsaza.disney_english_mobie.parcel.UpgradeRequest;
import hk.com.selsaza.disney_english_mobie.util.NetUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本升级服务：检查新版本并下载安装包
 */
public class UpgradeService extends Service {
    private static final String TAG = UpgradeService.class.getSimpleName();
    public static final String ACTION_UPGRADE_CHECK_VERSION = "hk.com.selsaza.videopen.ACTION_UPGRADE_CHECK_VERSION";
    public static final String ACTION_NEW_VERSION = "hk.com.selsaza.videopen.ACTION_NEW_VERSION";
    public static final int ERROR_DOWNLOAD = 1;

    /**
     * Written by checkVersion and read by downloadApk on different threads, hence volatile; it
     * stays null until a newer version is found.
     */
    private volatile String mApkUrl;
    /**
     * True whenever no download is running. download clears it; stopDownload, completion and
     * errors set it again.
     */
    private volatile boolean mStopDownload = true;
    private volatile long mTotalSize = 0;
    private volatile long mDownloadedSize = 0;
    private IUpgradeCallback mCallback;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Other actions, and a restart that delivers a null intent, do nothing.
        if (intent != null && ACTION_UPGRADE_CHECK_VERSION.equals(intent.getAction())) {
            final UpgradeRequest request = intent.getParcelableExtra("request_params");
            if (request != null) {
                new Thread() {
                    @Override
                    public void run() {
                        // The network call runs on its own thread because onStartCommand runs on
                        // the main thread.
                        checkVersion(request.getUrl());
                    }
                }.start();
            }
        }
        // A check lost when the process is killed is not redone; the next start command asks
        // again.
        return START_NOT_STICKY;
    }

    /**
     * Broadcasts ACTION_NEW_VERSION to this package when the server names a newer versionCode.
     */
    private void checkVersion(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "check version error:" + conn.getResponseCode());
                return;
            }
            JSONObject json = new JSONObject(NetUtils.readString(conn.getInputStream()));
            int currentCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // Only a strictly greater version_code counts. A missing version_code, apk_url or
            // version_name raises JSONException, which is only logged, so no broadcast is sent; a
            // missing description becomes an empty string.
            if (json.getInt("version_code") > currentCode) {
                mApkUrl = json.getString("apk_url");
                Intent intent = new Intent(ACTION_NEW_VERSION);
                // Restricting the broadcast to this package keeps other apps from receiving it.
                intent.setPackage(getPackageName());
                intent.putExtra("upgrade_desc", json.optString("description"));
                intent.putExtra("version_name", json.getString("version_name"));
                sendBroadcast(intent);
            }
        } catch (IOException | org.json.JSONException | PackageManager.NameNotFoundException e) {
            Log.e(TAG, "check version:" + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void downloadApk(String path) {
        HttpURLConnection conn = null;
        try {
            // Without an earlier successful check there is nothing to fetch, and this path ends in
            // onError.
            if (mApkUrl == null) {
                throw new IOException("no new version to download");
            }
            conn = (HttpURLConnection) new URL(mApkUrl).openConnection();
            conn.setConnectTimeout(5000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("download error:" + conn.getResponseCode());
            }
            // getContentLength gives -1 when the server sends no length, so a client computing
            // progress must allow for it.
            mTotalSize = conn.getContentLength();
            File file = new File(path);
            file.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                int len;
                // The flag is checked before each read, so stopDownload ends the copy within one
                // 4096-byte buffer. The partial file stays in place and neither callback fires.
                while (!mStopDownload && (len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    mDownloadedSize += len;
                }
            }
            // Only a download that reached the end of the stream reports onFinish, and the flag is
            // set again so isStopDownload shows it is over.
            if (!mStopDownload) {
                mStopDownload = true;
                if (mCallback != null) {
                    mCallback.onFinish(path);
                }
            }
        } catch (IOException | RemoteException e) {
            Log.e(TAG, "download apk:" + e);
            // Any failure, including a RemoteException thrown by onFinish, marks the download
            // stopped and reports ERROR_DOWNLOAD.
            mStopDownload = true;
            try {
                if (mCallback != null) {
                    mCallback.onError(ERROR_DOWNLOAD);
                }
            } catch (RemoteException e1) {
                Log.e(TAG, e1.toString());
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private final IUpgradeService.Stub mBinder = new IUpgradeService.Stub() {

        @Override
        public void download(final String path) {
            // The counters are reset before the thread starts, so a poll never sees the previous
            // download's numbers.
            mStopDownload = false;
            mTotalSize = 0;
            mDownloadedSize = 0;
            new Thread() {
                @Override
                public void run() {
                    downloadApk(path);
                }
            }.start();
        }

        @Override
        public void stopDownload() {
            mStopDownload = true;
        }

        @Override
        public boolean isStopDownload() {
            return mStopDownload;
        }

        @Override
        public long getTotalSize() {
            return mTotalSize;
        }

        @Override
        public long getDownloadedSize() {
            return mDownloadedSize;
        }

        @Override
        public void registerCallback(IUpgradeCallback callback) {
            // Only one callback is kept; registering again replaces it.
            mCallback = callback;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
