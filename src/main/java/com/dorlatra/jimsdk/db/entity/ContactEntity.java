package com.dorlatra.jimsdk.db.entity;

import android.text.TextUtils;

/**
 * A contact of the signed-in user, as the IM server sends it (JSON) and the contact table keeps
 * it: the friend's uid, nickname, remark, contact group, online and blocked flags, and the index
 * letter (py) of the name shown.
 */
public class ContactEntity {
    private String friendUserUID;
    private String nickname;
    private String remark;
    private String ugUuid;
    private boolean online;
    private boolean blocked;
    private String py;

    /** The upper-case first letter of the remark (or, without one, the nickname), else "#". */
    public void generatePy() {
        String name = TextUtils.isEmpty(remark) ? nickname : remark;
        char first = TextUtils.isEmpty(name) ? '#' : Character.toUpperCase(name.charAt(0));
        py = first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
    }

    public String getFriendUserUID() {
        return friendUserUID;
    }

    public String getNickname() {
        return nickname;
    }

    public String getRemark() {
        return remark;
    }

    public String getUgUuid() {
        return ugUuid;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public String getPy() {
        return py;
    }
}
