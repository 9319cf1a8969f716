/*
 * Creates the download database with two tables of identical columns, one for finished and one for
 * unfinished downloads. Any version change drops both tables and recreates them empty.
 */
package hk.com.selsaza.disney_english_mobie.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载数据库建表帮助类：已完成与未完成两张表，列相同
 */
public class DownloadDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Both tables are built from this array in one loop, so a column added in onCreate appears in
     * both.
     */
    private static final String[] TABLES = {"download_finish", "download_unfinish"};

    public DownloadDatabaseHelper(Context context, String name,
                                  SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            // AUTOINCREMENT means _id values of deleted rows are never reused.
            db.execSQL("CREATE TABLE " + table + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "book_id INTEGER, preview_name TEXT, preview_publish_company TEXT, "
                    + "preview_ibsn_code TEXT, preview_publish_time TEXT, preview_size TEXT, "
                    + "preview_introdue TEXT, url_icon_light TEXT, url_icon_dark TEXT, "
                    + "subpackge_name TEXT, subpackge_url TEXT, subpackge_length TEXT, "
                    + "current_length INTEGER, total_length INTEGER, save_path TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every download row, so raising the database version loses saved
        // progress and save paths.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
