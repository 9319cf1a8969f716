/*
 * Queues reading records and posts them as JSON to a server, removing only those the server
 * reports as received. The constructor loads records that writeRecord saved earlier. addRecordItem
 * and upload add more, and upload hands send to a single background thread. Every access to
 * mRecords holds this object's lock, so adds and sends on different threads do not clash.
 */
package hk.com.selsaza.disney_english_mobie.task;

import android.content.Context;
import android.util.Log;

import hk.com.selsaza.disney_english_mobie.model.ReadingRecordModel;
import hk.com.selsaza.disney_english_mobie.util.NetUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps reading records until the server has taken them; the kept ones are written to the app's
 * files and read back by the next task.
 */
public class UploadReadingRecordTask {
    private static final String TAG = UploadReadingRecordTask.class.getSimpleName();
    private static final String RECORD_FILE = "reading_records";

    private final File mRecordFile;
    private final List<ReadingRecordModel> mRecords = new ArrayList<>();
    /**
     * A single thread runs sends one after another, so two uploads never post the same records at
     * the same time.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @SuppressWarnings("unchecked")
    public UploadReadingRecordTask(Context context) {
        mRecordFile = new File(context.getFilesDir(), RECORD_FILE);
        if (mRecordFile.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mRecordFile))) {
                // A file that cannot be read is logged and ignored, and the task starts with no
                // records.
                mRecords.addAll((List<ReadingRecordModel>) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                Log.e(TAG, "read records:" + e);
            }
        }
    }

    public synchronized void addRecordItem(ReadingRecordModel model) {
        mRecords.add(model);
    }

    /**
     * Sends the kept records, with model when it is not null, off the UI thread.
     */
    public void upload(final String url, ReadingRecordModel model) {
        if (model != null) {
            addRecordItem(model);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                send(url);
            }
        });
    }

    private void send(String url) {
        List<ReadingRecordModel> records;
        synchronized (this) {
            // Copying under the lock lets records be added while the request is in flight; those
            // are not in this send and stay queued.
            records = new ArrayList<>(mRecords);
        }
        // With nothing pending, no request is made.
        if (records.isEmpty()) {
            return;
        }
        HttpURLConnection conn = null;
        try {
            JSONArray array = new JSONArray();
            for (ReadingRecordModel record : records) {
                array.put(new JSONObject().put("id", record.getId()).put("code", record.getCode())
                        .put("reading_complete", record.getReadingComplete())
                        .put("date_time", record.getDateTime()));
            }
            // The body is a "records" array of objects with id, code, reading_complete and
            // date_time, in queue order, encoded as UTF-8.
            byte[] body = new JSONObject().put("records", array).toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // On a non-200 status nothing is removed, so the same records are sent again on the
            // next upload.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "upload error:" + conn.getResponseCode());
                return;
            }
            // The received count is treated as a prefix of what was sent. With 5 sent and received
            // 3, the first three are removed and two stay; a count above 5 is capped at 5. Removal
            // matches these same objects, so records added in the meantime are kept.
            int received = new JSONObject(NetUtils.readString(conn.getInputStream())).getInt("received");
            synchronized (this) {
                mRecords.removeAll(records.subList(0, Math.min(received, records.size())));
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "upload:" + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Writes the kept records out for the next task.
     */
    public synchronized void writeRecord() {
        // Overwrites the file with the current queue, even when it is empty, so records already
        // sent are not loaded again.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mRecordFile))) {
            out.writeObject(new ArrayList<>(mRecords));
        } catch (IOException e) {
            Log.e(TAG, "write records:" + e);
        }
    }
}
