package com.dorlatra.jimsdk.db.entity;

/**
 * A contact group of the signed-in user, as the server sends it and the group table keeps it.
 */
public class GroupEntity {
    private String ugUuid;
    private String name;

    public String getUgUuid() {
        return ugUuid;
    }

    public String getName() {
        return name;
    }
}
