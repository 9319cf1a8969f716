/*
 * Carries the version-check URL in an Intent to UpgradeService, which reads it under
 * "request_params".
 */
package hk.com.selsaza.disney_english_mobie.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 版本检查请求
 */
public class UpgradeRequest implements Parcelable {

    private String url;

    public UpgradeRequest() {
    }

    /**
     * Fields must be read in the same order writeToParcel writes them.
     */
    private UpgradeRequest(Parcel source) {
        url = source.readString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    /**
     * Required by Parcelable so that getParcelableExtra in UpgradeService can rebuild the object.
     */
    public static final Parcelable.Creator<UpgradeRequest> CREATOR = new Parcelable.Creator<UpgradeRequest>() {

        @Override
        public UpgradeRequest createFromParcel(Parcel source) {
            return new UpgradeRequest(source);
        }

        @Override
        public UpgradeRequest[] newArray(int size) {
            return new UpgradeRequest[size];
        }
    };
}
