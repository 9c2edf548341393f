package com.dorlatra.jimsdk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorlatra.jimsdk.db.entity.ContactEntity;

/**
 * The contact table: one row per friend uid.
 */
public class ContactDao {
    private final SQLiteOpenHelper helper;

    ContactDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /** Whether the stored contact of the user is blocked (false for an unknown user). */
    public boolean isBlocked(String userId) {
        try (Cursor cursor = helper.getReadableDatabase().query("contact", new String[]{"blocked"},
                "friendUserUID = ?", new String[]{userId}, null, null, null)) {
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }

    /** Inserts the contact or replaces the stored one. */
    public void save(ContactEntity contact) {
        ContentValues values = new ContentValues();
        values.put("friendUserUID", contact.getFriendUserUID());
        values.put("nickname", contact.getNickname());
        values.put("remark", contact.getRemark());
        values.put("ugUuid", contact.getUgUuid());
        values.put("online", contact.isOnline() ? 1 : 0);
        values.put("blocked", contact.isBlocked() ? 1 : 0);
        values.put("py", contact.getPy());
        helper.getWritableDatabase().insertWithOnConflict("contact", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
