/*
 * Holds one book's catalogue details, its icon URLs, the subpackages it downloads in and its
 * download progress, and can be passed between Android components as a Parcel. The getters and
 * setters give plain field access with no checks. equals and hashCode look only at bookId, so two
 * objects with the same id count as the same book whatever their progress. The private Parcel
 * constructor reads fields back in exactly the order writeToParcel writes them, and CREATOR is the
 * entry point the framework uses to rebuild a Book.
 */
package hk.com.selsaza.disney_english_mobie.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 图书
 */
public class Book implements Parcelable {

	// 图书ID
	private long bookId;
	// 图书预览信息
	private String previewName;           // 名称
	private String previewPublishCompany; // 出版社
	private String previewIbsnCode;       // 标准书号
	private String previewPublishTime;	  // 出版时间
	private String previewSize;			  // 图书尺寸
	private String previewIntroduce;      // 图书简介
	// 图书图标
	private String urlIconLight; // 明亮版图标
	private String urlIconDark;  // 黑暗版图标
	// 图书子包下载信息
	private List<String> subpackageName;   // 子包名称
	/**
	 * The three subpackage lists are read together by index. DownloadDatabase joins each one into
	 * a single '|'-separated column, so entries must not contain '|'.
	 */
	private List<String> subpackageUrl;	   // 子包的URL地址
	/**
	 * Lengths are held as strings, one per subpackage, and are not summed here.
	 */
	private List<String> subpackageLength; // 子包的总长度(字节)
	// 图书的下载状态
	private int  downloadIndex; // 当前正在下载第几个子包(downloadIndex从0开始)
	private long currLength;	// 正在下载的子包已下载的长度(字节)
	/**
	 * Set by the caller; nothing in this class keeps it equal to the sum of subpackageLength.
	 */
	private long totalLength;	// 图书的子包的总长度(字节)
	// 图书下载的保存信息
	private boolean downloading; // 是否正在下载
	/**
	 * Only stored; nothing here creates or checks the location.
	 */
	private String savePath;     // 保存路径

	/**
	 * Leaves every field at its default (null strings and lists, zero counts, not downloading);
	 * callers fill it through the setters.
	 */
	public Book() {
		
	}
	
	public long getBookId() {
		return bookId;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public String getPreviewName() {
		return previewName;
	}

	public void setPreviewName(String previewName) {
		this.previewName = previewName;
	}

	public String getPreviewPublishCompany() {
		return previewPublishCompany;
	}

	public void setPreviewPublishCompany(String previewPublishCompany) {
		this.previewPublishCompany = previewPublishCompany;
	}

	public String getPreviewIbsnCode() {
		return previewIbsnCode;
	}

	public void setPreviewIbsnCode(String previewIbsnCode) {
		this.previewIbsnCode = previewIbsnCode;
	}

	public String getPreviewPublishTime() {
		return previewPublishTime;
	}

	public void setPreviewPublishTime(String previewPublishTime) {
		this.previewPublishTime = previewPublishTime;
	}

	public String getPreviewSize() {
		return previewSize;
	}

	public void setPreviewSize(String previewSize) {
		this.previewSize = previewSize;
	}

	public String getPreviewIntroduce() {
		return previewIntroduce;
	}

	public void setPreviewIntroduce(String previewIntroduce) {
		this.previewIntroduce = previewIntroduce;
	}

	public String getUrlIconLight() {
		return urlIconLight;
	}

	public void setUrlIconLight(String urlIconLight) {
		this.urlIconLight = urlIconLight;
	}

	public String getUrlIconDark() {
		return urlIconDark;
	}

	public void setUrlIconDark(String urlIconDark) {
		this.urlIconDark = urlIconDark;
	}

	public List<String> getSubpackageName() {
		return subpackageName;
	}

	public void setSubpackageName(List<String> subpackageName) {
		this.subpackageName = subpackageName;
	}

	public List<String> getSubpackageUrl() {
		return subpackageUrl;
	}

	public void setSubpackageUrl(List<String> subpackageUrl) {
		this.subpackageUrl = subpackageUrl;
	}

	public List<String> getSubpackageLength() {
		return subpackageLength;
	}

	public void setSubpackageLength(List<String> subpackageLength) {
		this.subpackageLength = subpackageLength;
	}

	public int getDownloadIndex() {
		return downloadIndex;
	}

	public void setDownloadIndex(int downloadIndex) {
		this.downloadIndex = downloadIndex;
	}

	public long getCurrLength() {
		return currLength;
	}

	public void setCurrLength(long currLength) {
		this.currLength = currLength;
	}

	public long getTotalLength() {
		return totalLength;
	}

	public void setTotalLength(long totalLength) {
		this.totalLength = totalLength;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}
	
	@Override
	public boolean equals(Object obj) {
	    // instanceof is false for null, so equals(null) returns false without a null check.
	    if (!(obj instanceof Book))
	        return false;
	    Book book = (Book) obj;
	    // Only the id is compared; names, progress and paths are ignored.
	    return book.getBookId() == bookId;
	}

	@Override
	public int hashCode() {
		// Hashes the same value that equals compares, so equal Books land in the same bucket of
		// hash sets and maps.
		return Long.valueOf(bookId).hashCode();
	}
	
	@Override
	public String toString() {
		// Leaves out publisher, ISBN code, publish time, introduction and icon URLs.
		return "Book [bookId=" + bookId + ", previewName=" + previewName + ", previewSize=" + previewSize
				+ ", subpackageName=" + subpackageName + ", subpackageUrl=" + subpackageUrl + ", subpackageLength="
				+ subpackageLength + ", downloadIndex=" + downloadIndex + ", currLength=" + currLength + ", totalLength="
				+ totalLength + ", downloading=" + downloading + ", savePath=" + savePath + "]";
	}
	
	// Following are methods for Parcelable
	
	private Book(Parcel source) {
		// Reads must match writeToParcel field for field and type for type. A new field must be
		// added at the same position in both, or every later value is read from the wrong offset.
		bookId = source.readLong();
		previewName = source.readString();
		previewPublishCompany = source.readString();
		previewIbsnCode = source.readString();
		previewPublishTime = source.readString();
		previewSize = source.readString();
		previewIntroduce = source.readString();
		urlIconLight = source.readString();
		urlIconDark = source.readString();
		// A new list is created first because readStringList fills a list it is given rather than
		// returning one.
		subpackageName = new ArrayList<String>();
		source.readStringList(subpackageName);
		subpackageUrl = new ArrayList<String>();
		source.readStringList(subpackageUrl);
		subpackageLength = new ArrayList<String>();
		source.readStringList(subpackageLength);
		downloadIndex = source.readInt();
		currLength = source.readLong();
		totalLength = source.readLong();
		// The boolean travels as an int: 1 gives true and any other value gives false.
		downloading = source.readInt() == 1;
		savePath = source.readString();
	}
	
	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(bookId);
		dest.writeString(previewName);
		dest.writeString(previewPublishCompany);
		dest.writeString(previewIbsnCode);
		dest.writeString(previewPublishTime);
		dest.writeString(previewSize);
		dest.writeString(previewIntroduce);
		dest.writeString(urlIconLight);
		dest.writeString(urlIconDark);
		dest.writeStringList(subpackageName);
		dest.writeStringList(subpackageUrl);
		dest.writeStringList(subpackageLength);
		dest.writeInt(downloadIndex);
		dest.writeLong(currLength);
		dest.writeLong(totalLength);
		// Encoded as 1 or 0 to match the read in the Parcel constructor.
		dest.writeInt(downloading ? 1 : 0);
		dest.writeString(savePath);
	}
	
	/**
	 * Android finds this public static field by name when unparcelling a Book; createFromParcel
	 * hands the Parcel to the private constructor.
	 */
	public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {

		@Override
		public Book[] newArray(int size) {
			// Allocates an array of nulls of the requested size, used when Book arrays are
			// unparcelled.
			return new Book[size];
		}

		@Override
		public Book createFromParcel(Parcel source) {
			return new Book(source);
		}
	};
}
