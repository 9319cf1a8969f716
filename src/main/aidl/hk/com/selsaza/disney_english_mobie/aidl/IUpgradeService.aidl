package hk.com.selsaza.disney_english_mobie.aidl;

import hk.com.selsaza.disney_english_mobie.aidl.IUpgradeCallback;

interface IUpgradeService {
    void download(String path);
    void stopDownload();
    boolean isStopDownload();
    long getTotalSize();
    long getDownloadedSize();
    void registerCallback(IUpgradeCallback callback);
}
