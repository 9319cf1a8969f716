package hk.com.selsaza.disney_english_mobie.aidl;

interface IUpgradeCallback {
    void onFinish(String path);
    void onError(int errorNo);
}
