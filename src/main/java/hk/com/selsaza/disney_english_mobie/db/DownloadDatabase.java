/*
 * Keeps Book records in a local SQLite database with two tables, one for finished and one for
 * unfinished downloads, and each method picks the table from its isFinish flag. insert and update
 * flatten a Book into column values, joining each of its three subpackage lists into one string
 * with '|' between entries. select reverses that by splitting on '|' and rebuilding Book objects.
 * delete, update and select match rows by book_id. A shared instance comes from getInstance, and
 * the column names used here must match the schema built by DownloadDatabaseHelper.
 */
package hk.com.selsaza.disney_english_mobie.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hk.com.selsaza.disney_english_mobie.bean.Book;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载数据库类
 */
public final class DownloadDatabase {

    /**
     * Created on the first getInstance call and reused afterwards, so it keeps the Context passed
     * on that first call.
     */
    private static DownloadDatabase instance; // 下载数据库类的实例
    private Context contex;                   // 上下文环境
    private DownloadDatabaseHelper dbHelper;  // 下载数据库建表帮助类的对象

    /**
     * 获取下载数据库类单例
     * @param contex 上下文环境
     * @return 下载数据库类的实例
     */
    public static synchronized DownloadDatabase getInstance(Context contex) {
        // The method is synchronized on the class, which makes the null check and the creation one
        // step, so threads racing on the first call still share one instance; later Context
        // arguments are ignored.
        if (instance == null)
            instance = new DownloadDatabase(contex);
        return instance;
    }

    /**
     * 下载数据库类构造方法
     * @param context 上下文环境
     */
    public DownloadDatabase(Context context) {
        contex = context;
        // The database name is the files directory path followed by a fixed name. The null selects
        // the default cursor factory, and 1 is the schema version handed to the helper.
        dbHelper = new DownloadDatabaseHelper(contex, context.getFilesDir() + "download_records.db", null, 1);
    }

    /**
     * 插入数据库信息
     * @param book 获取到值的图书章信息实体
     * @param isFinish 是否为已完成书本数据库
     * @return 新插入行的ID，失败时为-1
     */
    public long insert(Book book, boolean isFinish) {
        // Every Book field except downloadIndex and downloading is written. Those two are never
        // stored, so select returns them as 0 and false.
        ContentValues values = new ContentValues();
        values.put("book_id", book.getBookId());
        values.put("preview_name", book.getPreviewName());
        values.put("preview_publish_company", book.getPreviewPublishCompany());
        values.put("preview_ibsn_code", book.getPreviewIbsnCode());
        values.put("preview_publish_time", book.getPreviewPublishTime());
        values.put("preview_size", book.getPreviewSize());
        values.put("preview_introdue", book.getPreviewIntroduce());
        values.put("url_icon_light", book.getUrlIconLight());
        values.put("url_icon_dark", book.getUrlIconDark());
        StringBuffer strNames = new StringBuffer();
        // A null subpackage list throws NullPointerException here; an empty list is stored as an
        // empty string.
        int size = book.getSubpackageName().size();
        for (int i = 0; i < size; i++) {
            String str = book.getSubpackageName().get(i);
            strNames.append(str);
            // The separator goes only between entries, so ["a","b","c"] becomes "a|b|c" with no
            // trailing bar.
            if (i < (size - 1))    // 分隔符
                strNames.append("|");
        }
        values.put("subpackge_name", strNames.toString());
        StringBuffer strUrls = new StringBuffer();
        size = book.getSubpackageUrl().size();
        for (int i = 0; i < size; i++) {
            String str = book.getSubpackageUrl().get(i);
            strUrls.append(str);
            if (i < (size - 1))    // 分隔符
                strUrls.append("|");
        }
        values.put("subpackge_url", strUrls.toString());
        StringBuffer strLengths = new StringBuffer();
        size = book.getSubpackageLength().size();
        for (int i = 0; i < size; i++) {
            String str = book.getSubpackageLength().get(i);
            strLengths.append(str);
            if (i < (size - 1))    // 分隔符
                strLengths.append("|");
        }
        values.put("subpackge_length", strLengths.toString());
        values.put("current_length", book.getCurrLength());
        values.put("total_length", book.getTotalLength());
        values.put("save_path", book.getSavePath());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the new row id, or -1 if SQLite rejects the row.
        return db.insert(isFinish ? "download_finish" : "download_unfinish", null, values);
    }

    /**
     * 根据章节删除数据
     * @param book 图书章节的实体
     * @param isFinish 是否为已完成书本数据库
     * @return 删除的数目
     */
    public int delete(Book book, boolean isFinish) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // book_id is a long, so it can be concatenated into the where clause without quoting.
        // Every row with that id is removed, and the number removed is returned.
        return db.delete(isFinish ? "download_finish" : "download_unfinish",
                                "book_id=" + book.getBookId(), null);
    }

    /**
     * 修改数据库信息
     * @param book 获取到值的图书章信息实体
     * @param isFinish 是否为已完成书本数据库
     * @return 修改的数目
     */
    public int update(Book book, boolean isFinish) {
        // Builds the same column set as insert, book_id included, so a matching row is fully
        // overwritten rather than partly changed.
        ContentValues values = new ContentValues();
        values.put("book_id", book.getBookId());
        values.put("preview_name", book.getPreviewName());
        values.put("preview_publish_company", book.getPreviewPublishCompany());
        values.put("preview_ibsn_code", book.getPreviewIbsnCode());
        values.put("preview_publish_time", book.getPreviewPublishTime());
        values.put("preview_size", book.getPreviewSize());
        values.put("preview_introdue", book.getPreviewIntroduce());
        values.put("url_icon_light", book.getUrlIconLight());
        values.put("url_icon_dark", book.getUrlIconDark());
        StringBuffer strNames = new StringBuffer();
        int size = book.getSubpackageName().size();
        for (int i = 0; i < size; i++) {
            String str = book.getSubpackageName().get(i);
            strNames.append(str);
            if (i < (size - 1))    // 分隔符
                strNames.append("|");
        }
        values.put("subpackge_name", strNames.toString());
        StringBuffer strUrls = new StringBuffer();
        size = book.getSubpackageUrl().size();
        for (int i = 0; i < size; i++) {
            String str = book.getSubpackageUrl().get(i);
            strUrls.append(str);
            if (i < (size - 1))    // 分隔符
                strUrls.append("|");
        }
        values.put("subpackge_url", strUrls.toString());
        StringBuffer strLengths = new StringBuffer();
        size = book.getSubpackageLength().size();
        for (int i = 0; i < size; i++) {
            String str = book.getSubpackageLength().get(i);
            strLengths.append(str);
            if (i < (size - 1))    // 分隔符
                strLengths.append("|");
        }
        values.put("subpackge_length", strLengths.toString());
        values.put("current_length", book.getCurrLength());
        values.put("total_length", book.getTotalLength());
        values.put("save_path", book.getSavePath());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the number of rows changed; 0 means the chosen table has no row with that
        // book_id.
        return db.update(isFinish ? "download_finish" : "download_unfinish",
                                values, "book_id=" + book.getBookId(), null);
    }

    /**
     * 根据章节查询数据库
     * @param book 图书章节的实体
     * @param isFinish 是否为已完成书本数据库
     * @return 图书章节的实体的集合
     */
    public List<Book> select(Book book, boolean isFinish) {
        List<Book> books = new ArrayList<Book>();
        // A null book gives no where clause, so every row in the table is returned.
        String selection = (book == null ? null : "book_id=" + book.getBookId());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(isFinish ? "download_finish" : "download_unfinish",
                                    null, selection, null, null, null, null);
        // moveToFirst positions the cursor on row 0. The loop then runs getCount times and
        // advances with moveToNext at the end of each pass; an empty result skips the loop and
        // returns an empty list.
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            // Columns are looked up by name, so these strings must match the keys written in
            // insert and update, including their spelling.
            long bookId = cursor.getLong(cursor.getColumnIndex("book_id"));
            String previewName = cursor.getString(cursor.getColumnIndex("preview_name"));
            String previewPublishCompany = cursor.getString(cursor.getColumnIndex("preview_publish_company"));
            String previewIbsnCode = cursor.getString(cursor.getColumnIndex("preview_ibsn_code"));
            String previewPublishTime = cursor.getString(cursor.getColumnIndex("preview_publish_time"));
            String previewSize = cursor.getString(cursor.getColumnIndex("preview_size"));
            String previewIntroduce = cursor.getString(cursor.getColumnIndex("preview_introdue"));
            String urlIconLight = cursor.getString(cursor.getColumnIndex("url_icon_light"));
            String urlIconDark = cursor.getString(cursor.getColumnIndex("url_icon_dark"));
            String subpackageName = cursor.getString(cursor.getColumnIndex("subpackge_name"));
            List<String> subpackageNames = new ArrayList<String>();
            // The bar is escaped because split takes a regex in which | means alternation. "a|b"
            // gives [a, b], but an empty stored string gives one empty entry, and trailing empty
            // entries are dropped.
            String strNames[] = subpackageName.split("\\|");
            for (String str : strNames) {
                subpackageNames.add(str);
            }
            String subpackageUrl = cursor.getString(cursor.getColumnIndex("subpackge_url"));
            List<String> subpackageUrls = new ArrayList<String>();
            String strUrls[] = subpackageUrl.split("\\|");
            for (String str : strUrls) {
                subpackageUrls.add(str);
            }
            String subpackageLength = cursor.getString(cursor.getColumnIndex("subpackge_length"));
            List<String> subpackageLengths = new ArrayList<String>();
            String strLengths[] = subpackageLength.split("\\|");
            for (String str : strLengths) {
                subpackageLengths.add(str);
            }
            // Only these two progress values come back; downloadIndex and downloading stay at
            // their defaults.
            long currLength = cursor.getLong(cursor.getColumnIndex("current_length"));
            long totalLength = cursor.getLong(cursor.getColumnIndex("total_length"));
            String savePath = cursor.getString(cursor.getColumnIndex("save_path"));
            Book item = new Book();
            item.setBookId(bookId);
            item.setPreviewName(previewName);
            item.setPreviewPublishCompany(previewPublishCompany);
            item.setPreviewIbsnCode(previewIbsnCode);
            item.setPreviewPublishTime(previewPublishTime);
            item.setPreviewSize(previewSize);
            item.setPreviewIntroduce(previewIntroduce);
            item.setUrlIconLight(urlIconLight);
            item.setUrlIconDark(urlIconDark);
            item.setSubpackageName(subpackageNames);
            item.setSubpackageUrl(subpackageUrls);
            item.setSubpackageLength(subpackageLengths);
            item.setCurrLength(currLength);
            item.setTotalLength(totalLength);
            item.setSavePath(savePath);
            books.add(item);
            cursor.moveToNext();
        }
        // Releases the cursor; the database itself stays open for later calls.
        cursor.close();
        return books;
    }

    /**
     * 关闭数据库
     */
    public void close() {
        // Closes the open database through the helper. The singleton remains, and a later
        // getWritableDatabase or getReadableDatabase call on the helper opens the database again.
        dbHelper.close();
    }
}
