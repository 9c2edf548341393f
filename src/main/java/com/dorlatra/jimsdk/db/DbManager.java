/*
 * getInstance hands out one helper for the current application context, and closes and replaces it
 * when Utils.getApp() returns a different object. Both DAOs are built on this helper, so they read
 * and write the same database file. onCreate builds the two tables the first time the file is
 * opened.
 */
package com.dorlatra.jimsdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.blankj.utilcode.util.Utils;

/**
 * The app's local database (contacts and contact groups) and its DAOs. It is opened on the
 * current application and opened afresh when that changes.
 */
public class DbManager extends SQLiteOpenHelper {
    private static final String NAME = "jimsdk.db";
    private static final int VERSION = 1;
    private static DbManager instance;

    private final Context context;
    private final ContactDao contactDao = new ContactDao(this);
    private final GroupDao groupDao = new GroupDao(this);

    private DbManager(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    /**
     * Synchronized so two threads cannot both create a helper.
     */
    public static synchronized DbManager getInstance() {
        Context app = Utils.getApp();
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.close();
            }
            instance = new DbManager(app);
        }
        return instance;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // friendUserUID is the key, so ContactDao.save with CONFLICT_REPLACE overwrites the row of
        // a uid that is already stored.
        db.execSQL("CREATE TABLE contact (friendUserUID TEXT PRIMARY KEY, nickname TEXT, remark TEXT, ugUuid TEXT,"
                + " online INTEGER, blocked INTEGER, py TEXT)");
        db.execSQL("CREATE TABLE contact_group (ugUuid TEXT PRIMARY KEY, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
