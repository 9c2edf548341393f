/*
 * Holds only the user id given at construction; there is no setter.
 */
package com.dorlatra.jimsdk.http.model;

/**
 * The signed-in user.
 */
public class LoginModel {
    private String userUID;

    public LoginModel(String userUID) {
        this.userUID = userUID;
    }

    public String getUserUID() {
        return userUID;
    }
}
