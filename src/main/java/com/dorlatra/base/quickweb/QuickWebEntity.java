package com.dorlatra.base.quickweb;

/**
 * A web shortcut: type 1 is one the user added (editable), other types are preset. A locked
 * entry opens only with its password.
 */
public class QuickWebEntity {
    private String id;
    private String name;
    private String url;
    private int type;
    private boolean locked;
    private String password;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getPassword() {
        return password;
    }
}
