/*
 * A reading record queued by UploadReadingRecordTask. It is sent as id, code, reading_complete and
 * date_time, and is serialized to the record file while unsent.
 */
package hk.com.selsaza.disney_english_mobie.model;

import java.io.Serializable;

/**
 * 阅读记录
 */
public class ReadingRecordModel implements Serializable {

    /**
     * Changing this value makes records already saved by UploadReadingRecordTask fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private int code;
    private int readingComplete;
    /**
     * Sent unchanged as date_time; no format is checked here.
     */
    private String dateTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getReadingComplete() {
        return readingComplete;
    }

    public void setReadingComplete(int readingComplete) {
        this.readingComplete = readingComplete;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
