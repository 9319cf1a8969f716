/*
 * Downloads books, each split into subpackages, as an Android service that takes requests from
 * start intents or the binder and keeps every known book in the static totalTasks list. Each
 * download call starts a thread that fetches the subpackage at the book's downloadIndex over HTTP
 * into video_pen_cache, resuming with a Range header at an offset derived from currLength and the
 * subpackage lengths. A completed subpackage is copied to smartpen on another thread, which then
 * either calls download for the next subpackage or, once currLength reaches totalLength, stores a
 * finished record, refreshes BookDataLoader and notifies the callback. Pausing puts the book in
 * pauseTasks, which the read loop checks before each chunk; cut-short transfers are stored as
 * unfinished records in DownloadDatabase, and onCreate and onBind merge both record kinds back
 * into totalTasks.
 */
package hk.com.selsaza.disney_english_mobie.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import hk.com.selsaza.disney_english_mobie.bean.Book;
import hk.com.selsaza.disney_english_mobie.db.DownloadDatabase;
import hk.com.selsaza.disney_english_mobie.loader.BookDataLoader;
import hk.com.selsaza.disney_english_mobie.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 课程文件，书（头像不用管）下载服务
 */
public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();
    public static final String BUNDLE_DOWNLOAD_BOOK = "download_book";

    public static final int MAX_TASK_SUM = 8;
    /**
     * Set only through the binder's setCallback and null until then; every use checks for null
     * first, and it is called from worker threads rather than the main thread.
     */
    private IDownloadServiceCallback callback;
    /**
     * Created in onCreate or onBind, whichever runs first; the record helpers and transfer threads
     * rely on one of them having run.
     */
    private DownloadDatabase downloadDB;
    /**
     * These lists are static, so they outlive a single service instance within the process.
     * getTotalTasks and getPauseTasks hand out the live lists, not copies; being copy-on-write, they
     * can be walked by a transfer thread while a binder call adds or removes a book.
     */
    private static List<Book> totalTasks = new CopyOnWriteArrayList<>();
    /**
     * The transfer loop tests membership before every read, so adding a book here stops its
     * running transfer at the next chunk; the transfer removes the entry again once its loop ends.
     */
    private static List<Book> pauseTasks = new CopyOnWriteArrayList<>();
    /**
     * Stays null until getFinishTasks runs; each call replaces it with a fresh database result
     * instead of merging.
     */
    private static List<Book> finishTasks = null;
    private static List<Book> unFinishTasks = new ArrayList<>();
    private BroadcastSdcardUnMount broadcastSdcardUnMount = new BroadcastSdcardUnMount();

    /**
     * Rereads finished records on every call, using the true flag that the completion path also
     * inserts with, and caches the result in the static field.
     */
    private synchronized List<Book> getFinishTasks() {
        finishTasks = downloadDB.select(null, true);
        return finishTasks;
    }

    /**
     * Same as getFinishTasks but with the false flag used for unfinished records.
     */
    private synchronized List<Book> getUnFinishTasks() {
        unFinishTasks = downloadDB.select(null, false);
        return unFinishTasks;
    }

    public synchronized List<Book> getTotalTasks() {
        return totalTasks;
    }

    public List<Book> getPauseTasks() {
        return pauseTasks;
    }

    /**
     * Matching is by bookId, so pausing the same book twice, or a different Book object with the
     * same id, leaves a single entry.
     */
    public synchronized void pauseTask(Book item) {
        boolean contain = false;
        for (Book bean : pauseTasks) {
            if (bean.getBookId() == item.getBookId()) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            pauseTasks.add(item);
            Log.e("", "pause " + item.getPreviewName());
        }
    }

    /**
     * 计算当前文件下载文件指针偏移
     */
    private long calcFileOffset(Book item) {
        // Walks the running sum of subpackage lengths to find the subpackage holding byte
        // currLength and returns the position inside it. Example: lengths 100, 200, 300 with
        // currLength 250: the sum first exceeds 250 at index 1 (300), the 100 before it is
        // subtracted, giving 150. If currLength reaches the sum of all lengths, no package matches
        // and 0 is returned; a non-numeric length throws NumberFormatException.
        long offset = 0;
        long totalLen = 0;
        for (int i = 0; i < item.getSubpackageLength().size(); i++) {
            totalLen += Long.parseLong(item.getSubpackageLength().get(i));
            if (item.getCurrLength() < totalLen) {
                if (i == 0) {
                    offset = item.getCurrLength();
                } else {
                    // The running sum already includes package i, so it is rebuilt from the
                    // packages before i only.
                    totalLen = 0;
                    // 第一个包不用加，后面的包累加包的长度
                    for (int j = 0; j < i; j++) {
                        totalLen += Long.parseLong(item
                                .getSubpackageLength().get(j));
                    }
                    offset = item.getCurrLength() - totalLen;
                }
                break;
            }
        }
        return offset;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.e("", "onStart download service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("", "onStartCommand download service");
        // Only an intent whose extras carry a Book under BUNDLE_DOWNLOAD_BOOK starts a transfer;
        // an intent without extras, or a null intent on a sticky restart, falls through to the
        // superclass result.
        if (broadcastSdcardUnMount != null) {
            if (intent != null) {
                if (intent.getExtras() != null) {
                    Book item = intent.getParcelableExtra(BUNDLE_DOWNLOAD_BOOK);
                    if (item == null) {
                        // Extras present but no book: returns START_STICKY_COMPATIBILITY instead
                        // of the superclass value.
                        return START_STICKY_COMPATIBILITY;
                    }
                    Log.e(TAG, DownloadService.class.getName() + " onStartCommand " + item.getPreviewName());
                    // 直接开始下载需要下载的
                    download(item);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every call starts a new transfer thread, even when a book with the same bookId is already
     * listed; the list check only keeps totalTasks free of duplicate ids. synchronized covers the
     * check and add, not the transfer itself.
     */
    public synchronized void download(Book item) {
        boolean contain = false;
        for (Book bean : totalTasks) {
            if (bean.getBookId() == item.getBookId()) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            Log.e("", "download add task to total task " + item.getPreviewName());
            totalTasks.add(item);
        }
        // The thread works on the passed item, which may be a different object from the listed
        // entry with the same id, so progress is copied onto listed entries by id as it goes.
        Thread thread = new Thread() {

            @Override
            public void run() {
                InputStream in = null;
                RandomAccessFile out = null;
                HttpURLConnection urlConn = null;
                try {
                    // downloadIndex selects both the URL here and the subpackage name below, so it
                    // must be valid for both lists.
                    String rawUrl = item.getSubpackageUrl().get(item.getDownloadIndex());
                    String urlStr = convertChineseURL(rawUrl);
                    URL url = new URL(urlStr);

                    urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setRequestMethod("GET");
                    urlConn.connect();
                    // A Content-Length header is required; without it the download fails below. This
                    // first request only measures the size and is closed before the real transfer
                    // opens a second connection.
                    long contentLength = Long.parseLong(urlConn.getHeaderField("Content-Length"));
                    urlConn.disconnect();

                    File sdcardFile = new File(StorageUtils.getPrimaryStoragePath());
                    // When the book's total length is not below the free space on primary storage,
                    // the book is removed through deleteDownloadItem, which sends
                    // downloadServiceDeleteFile; no error callback is made.
                    if (item.getTotalLength() >= sdcardFile.getFreeSpace()) {
                        deleteDownloadItem(item);
                        return;
                    }

                    // 说明已经下载了，但是下载的数据可能不完整
                    if (item.getTotalLength() <= item.getCurrLength()) {
                        // With currLength 0, calcFileOffset returns 0 and breakPointStart becomes
                        // -1, so no Range header is sent and the subpackage is fetched from its
                        // start.
                        item.setCurrLength(0);
                    }
                    url = new URL(urlStr);
                    urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setRequestProperty("Accept",
                            "text/html, application/xhtml+xml, */*");
                    urlConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    urlConn.setRequestProperty("Connection", "Keep-Alive");
                    urlConn.setRequestProperty("Accept-Language", "zh-CN");
                    // 使用IE
                    urlConn.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0)");
                    // 设置连接3秒超时
                    urlConn.setConnectTimeout(3000);
                    // 设置使用http的get方式
                    urlConn.setRequestMethod("GET");
                    // Example: lengths 100, 200 with currLength 250 give offset 150 and
                    // breakPointStart 149, so the request asks for bytes=149-, contentLength drops
                    // by 149 and the file is written from position 149. An offset of 0 or 1 leaves
                    // breakPointStart at or below 0: no Range header and writing from the start.
                    long breakPointStart = calcFileOffset(item) - 1;
                    if (breakPointStart > 0) {
                        contentLength = contentLength - breakPointStart;
                        urlConn.setRequestProperty("Range", "bytes=" + breakPointStart + "-");
                        Log.e("", "breakPointStart " + breakPointStart);
                    }
                    urlConn.connect();
                    in = urlConn.getInputStream();

                    // Each subpackage is first written under video_pen_cache; only a completed one
                    // is copied to smartpen.
                    String dirName = StorageUtils.getPrimaryStoragePath() + File.separator + "video_pen_cache";
                    item.setSavePath(dirName + "/" + item.getSubpackageName().get(item.getDownloadIndex()));
                    // A name that resolves outside video_pen_cache throws IOException, which the
                    // catch below turns into a delete and an error callback.
                    if (!isInsideDir(new File(dirName), new File(item.getSavePath()))) {
                        throw new IOException("invalid subpackage name " + item.getSavePath());
                    }

                    Log.e("", "start downlaod " + item.getPreviewName() + " index " + item.getDownloadIndex()
                            + " breakPointStart " + breakPointStart
                            + " contentSize " + contentLength
                            + " save path " + item.getSavePath() + " sava dir " + dirName);
                    // The subpackage name may contain folders, and isInsideDir allows nested
                    // paths, so the parent is created first.
                    File parent = new File(item.getSavePath()).getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    File subpackageFile = new File(item.getSavePath());
                    // Mode rwd writes each chunk's content to storage synchronously, so bytes
                    // written before the process ends stay on disk for a later resume.
                    out = new RandomAccessFile(subpackageFile, "rwd");

                    if (breakPointStart > 0) {
                        // Seeking keeps the earlier bytes of a partial file; without it the ranged
                        // data would be written from position 0.
                        out.seek(breakPointStart);
                    }

                    byte[] buffer = new byte[1024];
                    long downloadLength = 0;
                    long startTime = System.currentTimeMillis();
                    while (!pauseTasks.contains(item)) {
                        int length = in.read(buffer);
                        if (length == -1) {
                            break;
                        }
                        // currLength counts bytes of the whole book across subpackages, while
                        // downloadLength counts only this request; the completion test below uses
                        // downloadLength, the whole-book test later uses currLength.
                        item.setCurrLength(item.getCurrLength() + length);
                        downloadLength = downloadLength + length;
                        // 1秒钟更新一次进度
                        if (System.currentTimeMillis() - startTime > 1000
                                || item.getCurrLength() >= item.getTotalLength()) {
                            startTime = System.currentTimeMillis();
                            Log.d("", item.getPreviewName() + "="
                                            + item.getCurrLength() / (float) item
                                            .getTotalLength() + "%"
                                            + " download: "
                                            + item.getCurrLength()
                                            + " total: "
                                            + item.getTotalLength()
                            );
                        }

                        // Binder clients read progress from the listed entries via getTotalTasks,
                        // so each entry with this bookId is updated.
                        for (Book bean : totalTasks) {
                            if (bean.getBookId() == item.getBookId()) {
                                bean.setDownloading(true);
                                // 分包更新进度
                                bean.setCurrLength(item.getCurrLength());
                            }
                        }
                        out.write(buffer, 0, length);
                    }
                    // Cleared whether the loop ended by pause or end of stream; the finally block
                    // clears it again on error paths.
                    for (Book bean : totalTasks) {
                        if (bean.getBookId() == item.getBookId()) {
                            bean.setDownloading(false);
                        }
                    }

                    // 没下载完成
                    if (downloadLength < contentLength) {
                        // Removing the pause entry lets a later download of this book run instead
                        // of stopping before its first read.
                        pauseTasks.remove(item);
                        // An existing unfinished record is updated, otherwise one is inserted.
                        if (selectUnfinishRecords(item).size() > 0) {
                            updateUnfinishRecord(item);
                        } else {
                            insertUnfinishRecord(item);
                        }
                        Log.e(TAG, "---- sub package download unfinish "
                                + item.getPreviewName()
                                + " index "
                                + item.getDownloadIndex()
                                + " breakPointStart "
                                + breakPointStart
                                + " contentSize "
                                + contentLength
                        );
                    }
                    // 下载完成
                    else if (downloadLength >= contentLength) {
                        pauseTasks.remove(item);
                        Log.e(TAG,
                                "---- sub package download finish "
                                        + item.getPreviewName()
                                        + " index "
                                        + item.getDownloadIndex()
                                        + " breakPointStart "
                                        + breakPointStart
                                        + " contentSize "
                                        + contentLength
                        );
                        // The copy runs on its own thread, reading the cache file in 4 KB chunks
                        // into smartpen, then deleting the cache copy.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                FileInputStream fin = null;
                                FileOutputStream fout = null;
                                try {
                                    File originFile = new File(item.getSavePath());
                                    if (originFile.exists()) {
                                        fin = new FileInputStream(originFile);
                                        String dirName = StorageUtils.getPrimaryStoragePath() + File.separator + "smartpen";
                                        // getName keeps only the last path segment, so folders in
                                        // the subpackage name are not recreated under smartpen.
                                        File destFile = new File(dirName
                                                + "/" + originFile.getName());
                                        File dir = destFile.getParentFile();
                                        if (!dir.exists()) {
                                            dir.mkdirs();
                                        }
                                        fout = new FileOutputStream(destFile);
                                        byte[] buffer = new byte[1024 * 4];
                                        int hasReadLen = 0;
                                        while (true) {
                                            hasReadLen = fin.read(buffer);
                                            if (hasReadLen == -1) {
                                                break;
                                            }
                                            fout.write(buffer, 0, hasReadLen);
                                        }
                                        fout.flush();
                                        Log.e(TAG, "download finish move file from "
                                                + originFile.getAbsolutePath()
                                                + " to " + destFile);
                                        originFile.delete();
                                        // From here savePath points at the smartpen copy, not the
                                        // deleted cache file.
                                        item.setSavePath(destFile.getAbsolutePath());

                                        // The book counts as complete only when currLength has
                                        // reached totalLength; a finished subpackage alone is not
                                        // enough.
                                        if (item.getCurrLength() >= item.getTotalLength()) {
                                            // Listed entries are set to full length and the last
                                            // subpackage index, so clients see the book as
                                            // complete.
                                            for (Book bean : totalTasks) {
                                                if (bean.getBookId() == item.getBookId()) {
                                                    bean.setCurrLength(bean.getTotalLength());
                                                    bean.setDownloadIndex(bean.getSubpackageName()
                                                            .size() - 1);
                                                }
                                            }
                                            // The unfinished record is dropped, and any earlier
                                            // finished record is deleted before the new one is
                                            // inserted.
                                            deleteUnfinishRecord(item);
                                            downloadDB.delete(item, true);
                                            downloadDB.insert(item, true);
                                            // 所有子包下载完成，才通知完成
                                            Log.e(TAG, "---- total sub package download finish "
                                                    + item.getPreviewName()
                                                    + " index "
                                                    + item.getDownloadIndex());
                                            // The book's codes play once the loader has read smartpen again
                                            BookDataLoader.getInstance(DownloadService.this).update();
                                            if (callback != null) {
                                                callback.downloadServiceDowloadFinish(item);
                                            }
                                        }
                                        // 子包未下载完成，下载下一个子包
                                        else if (item.getDownloadIndex() < item
                                                .getSubpackageUrl().size() - 1) {
                                            // The listed entry may be item itself, so the next
                                            // index is taken once.
                                            int nextIndex = item.getDownloadIndex() + 1;
                                            for (Book bean : totalTasks) {
                                                if (bean.getBookId() == item.getBookId()) {
                                                    bean.setDownloadIndex(nextIndex);
                                                }
                                            }
                                            item.setDownloadIndex(nextIndex);
                                            // download is synchronized but only starts another
                                            // thread, so this returns at once and the chain
                                            // proceeds one subpackage at a time.
                                            download(item);
                                            Log.e(TAG, "---- download next sub package "
                                                    + item.getPreviewName()
                                                    + " index "
                                                    + item.getDownloadIndex());
                                        }
                                    }
                                } catch (Exception e) {
                                    // Copy failures are only printed: no callback is sent, and the
                                    // cache file stays if the copy stopped before its delete.
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        if (fin != null) {
                                            fin.close();
                                            fin = null;
                                        }
                                        if (fout != null) {
                                            fout.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                    }
                } catch (MalformedURLException e) {
                    // Thrown by new URL when the converted subpackage URL is malformed.
                    Log.e(TAG, "MalformedURLException " + e.toString());
                    e.printStackTrace();
                    // 下载失败，把无用的文件删除
                    deleteDownloadItem(item);
                    // deleteDownloadItem resets the index on a background thread while currLength
                    // is zeroed here, so a later download starts the book from nothing.
                    item.setCurrLength(0);
                    if (callback != null) {
                        try {
                            callback.downloadServiceDowloadError(item);
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (IOException | NumberFormatException e) {
                    // NumberFormatException comes from a missing or non-numeric Content-Length
                    // header or subpackage length, and is handled like an IO failure.
                    Log.e(TAG, "IOException " + e.toString());
                    e.printStackTrace();
                    // 下载失败，把无用的文件删除
                    deleteDownloadItem(item);
                    item.setCurrLength(0);
                    if (callback != null) {
                        try {
                            callback.downloadServiceDowloadError(item);
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                    }
                } finally {
                    // Runs after pause, finish, error and the early free-space return; it pushes
                    // the item's final currLength onto listed entries and clears their downloading
                    // flag.
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                        if (urlConn != null) {
                            urlConn.disconnect();
                        }
                        for (Book bean : totalTasks) {
                            if (bean.getBookId() == item.getBookId()) {
                                bean.setDownloading(false);
                                bean.setCurrLength(item.getCurrLength());
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        // Each transfer thread gets the highest Java thread priority.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * 删除下载文件（完成文件，未完成文件）
     */
    public void deleteDownloadItem(final Book item) {
        // The lists are updated at once. File deletion, record removal and the index reset run on
        // a background thread. Files under smartpen and partial copies under video_pen_cache are
        // deleted.
        pauseTasks.remove(item);
        totalTasks.remove(item);
        new Thread(new Runnable() {

            @Override
            public void run() {
                File sdcardFile = null;
                String cacheDir = StorageUtils.getPrimaryStoragePath() + File.separator + "video_pen_cache";
                // Each subpackage name is tried under smartpen and under video_pen_cache; a path
                // resolving outside its folder is skipped, and deleting an absent file just
                // returns false.
                for (String subpackageName : item.getSubpackageName()) {
                    String dirName = StorageUtils.getPrimaryStoragePath() + File.separator + "smartpen";
                    sdcardFile = new File(dirName + "/" + subpackageName);
                    if (sdcardFile != null && isInsideDir(new File(dirName), sdcardFile)) {
                        sdcardFile.delete();
                    }
                    Log.e("", "deleteDownloadItem " + item.getPreviewName() + "  "
                            + sdcardFile.getAbsolutePath());
                    File cacheFile = new File(cacheDir + "/" + subpackageName);
                    if (isInsideDir(new File(cacheDir), cacheFile)) {
                        cacheFile.delete();
                    }
                }
                // Both record kinds are removed, so neither onCreate nor onBind will reload this
                // book.
                deleteFinishRecord(item);
                deleteUnfinishRecord(item);
                // The index is reset on the passed object only, after the files are gone.
                item.setDownloadIndex(0);
                if (callback != null) {
                    try {
                        callback.downloadServiceDeleteFile(item);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved before the prefix
     * test. The separator appended to the base keeps a sibling such as video_pen_cache2 from
     * counting as inside video_pen_cache. If either path cannot be resolved, the result is false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 设置下载分包索引
     */
    private void setBookDownloadIndex(Book item) {
        // Example: lengths 100, 200, 300 with currLength 100 give index 1, since byte 100 is the
        // first byte of the second package. When currLength reaches the total of all lengths no
        // package matches and the index stays 0.
        int index = 0;
        long totalLength = 0;
        for (int i = 0; i < item.getSubpackageLength().size(); i++) {
            String length = item.getSubpackageLength().get(i);
            totalLength = totalLength + Long.parseLong(length);
            if (item.getCurrLength() < totalLength) {
                index = i;
                break;
            }
        }
        item.setDownloadIndex(index);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("", "---------------onCreate download service------------------");
        if (downloadDB == null) {
            downloadDB = DownloadDatabase.getInstance(this);
        }
        // Unfinished records are merged before finished ones, so when both exist for one bookId
        // the unfinished entry is kept and the finished one skipped.
        List<Book> list = getUnFinishTasks();
        boolean contain = false;
        for (Book item : list) {
            contain = false;
            for (Book bean : totalTasks) {
                if (bean.getBookId() == item.getBookId()) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                Log.e("", "add un finish task " + item.getPreviewName());
                // Only books added here get downloadIndex recomputed from currLength; onBind adds
                // unfinished books as stored.
                setBookDownloadIndex(item);
                totalTasks.add(item);
            }
        }
        list = getFinishTasks();
        for (Book item : list) {
            contain = false;
            for (Book bean : totalTasks) {
                if (bean.getBookId() == item.getBookId()) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                Log.e("", "add  finish task " + item.getPreviewName());
                totalTasks.add(item);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("", "---------------onTaskRemoved download service------------------");
        // Only entries flagged downloading, which the transfer loop sets while reading, are saved;
        // paused or idle books keep whatever record they already have.
        for (Book bean : totalTasks) {
            if (bean.isDownloading()) {
                if (selectUnfinishRecords(bean).size() > 0) {
                    updateUnfinishRecord(bean);
                } else {
                    insertUnfinishRecord(bean);
                }
                Log.e("", "---------------save breakpoint ------------------ "
                        + bean.getPreviewName() + " index " + bean.getDownloadIndex() + ","
                        + "progress=" + (bean.getCurrLength() / bean.getTotalLength()));
            }

        }
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onDestroy() {
        Log.e("", "---------------onDestroy download service------------------");
        super.onDestroy();
    }

    /**
     * Each binder method forwards to the service; setCallback stores the callback the transfer and
     * delete threads report to.
     */
    private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {

        @Override
        public void download(Book item) throws RemoteException {
            DownloadService.this.download(item);
        }

        @Override
        public void pauseTask(Book item) throws RemoteException {
            DownloadService.this.pauseTask(item);
        }

        @Override
        public List<Book> getTotalTasks() throws RemoteException {
            return DownloadService.this.getTotalTasks();
        }

        @Override
        public void deleteDownloadItem(Book item) throws RemoteException {
            DownloadService.this.deleteDownloadItem(item);
        }

        @Override
        public void setCallback(IDownloadServiceCallback iDownloadServiceCallback) throws RemoteException {
            // A later call replaces the earlier callback, so only one client is notified.
            callback = iDownloadServiceCallback;
        }

    };

    /**
     * 转换成下载用的url
     */
    public static String convertChineseURL(String url) {
        // Splits at the last '/': the head, slash included, is kept as is and only the tail may be
        // encoded. Without a '/', lastIndexOf gives -1, the head is empty and the whole string is
        // the tail.
        String urlHead = url.substring(0, url.lastIndexOf("/") + 1);
        String urlTail = url.substring(url.lastIndexOf("/") + 1, url.length());
        char[] charArray = urlTail.toCharArray();
        boolean contatinChinese = false;
        for (int i = 0; i < urlTail.length(); i++) {
            int code = charArray[i];
            // The tail is encoded only if some char code lies from 19968 up to but not including
            // 40623; otherwise it is returned unchanged, spaces included.
            if (19968 <= code && code < 40623)
                contatinChinese = true;
        }

        try {
            if (contatinChinese) {
                urlTail = URLEncoder.encode(urlTail, "utf-8");
                // URLEncoder writes spaces as '+', so a space in an encoded tail comes out as %20
                // instead.
                urlTail = urlTail.replaceAll("\\+", "%20");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return urlHead + urlTail;
    }

    private class BroadcastSdcardUnMount extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("", "sdcard un mount");
        }

    }

    /**
     * These helpers pass true for finished records and false for unfinished ones, the same flags
     * getFinishTasks and getUnFinishTasks read with.
     */
    private void insertUnfinishRecord(Book item) {
        downloadDB.insert(item, false);
    }

    private void deleteFinishRecord(Book item) {
        downloadDB.delete(item, true);
    }

    private void deleteUnfinishRecord(Book item) {
        downloadDB.delete(item, false);
    }

    private void updateUnfinishRecord(Book item) {
        downloadDB.update(item, false);
    }

    private List<Book> selectFinishRecords(Book book) {
        return downloadDB.select(book, true);
    }

    private List<Book> selectUnfinishRecords(Book item) {
        return downloadDB.select(item, false);
    }

    /**
     * Reloads both record kinds on every bind and adds books whose bookId is not yet listed, so
     * records written since the service started join the list; unlike onCreate it leaves
     * downloadIndex as stored.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (downloadDB == null) {
            downloadDB = DownloadDatabase.getInstance(this);
        }
        List<Book> list = getUnFinishTasks();
        boolean contain = false;
        for (Book item : list) {
            contain = false;
            for (Book bean : totalTasks) {
                if (bean.getBookId() == item.getBookId()) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                Log.e("", "add un finish task " + item.getPreviewName());
                totalTasks.add(item);
            }
        }
        list = getFinishTasks();
        for (Book item : list) {
            contain = false;
            for (Book bean : totalTasks) {
                if (bean.getBookId() == item.getBookId()) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                Log.e("", "add  finish task " + item.getPreviewName());
                totalTasks.add(item);
            }
        }

        return mBinder;
    }

}
