/*
 * Reads and rewrites the contact_group table through the helper that DbManager passes in.
 */
package com.dorlatra.jimsdk.db;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorlatra.jimsdk.db.entity.GroupEntity;

import java.util.List;

/**
 * The contact group table: one row per group uuid.
 */
public class GroupDao {
    private final SQLiteOpenHelper helper;

    GroupDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public boolean exists(String ugUuid) {
        // A null uuid returns false without running a query.
        return ugUuid != null && DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "contact_group",
                "ugUuid = ?", new String[]{ugUuid}) > 0;
    }

    /** Replaces the stored groups with the given ones, in one transaction. */
    public void replaceAll(List<GroupEntity> groups) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Every row is cleared first. If any insert throws, setTransactionSuccessful is
            // skipped, so endTransaction rolls back and the old groups stay.
            db.delete("contact_group", null, null);
            for (GroupEntity group : groups) {
                ContentValues values = new ContentValues();
                values.put("ugUuid", group.getUgUuid());
                values.put("name", group.getName());
                // Replace on conflict means that when two groups share a uuid, the later one is
                // the one stored. An empty list leaves the table empty.
                db.insertWithOnConflict("contact_group", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
