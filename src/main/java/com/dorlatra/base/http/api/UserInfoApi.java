/*
 * Holds only the profile type: a nickname and avatar fixed at construction, which SpManager saves
 * and reads as JSON under "user_info".
 */
package com.dorlatra.base.http.api;

/**
 * The signed-in user's profile.
 */
public class UserInfoApi {

    public static class UserInfo {
        private final String nickname;
        private final String avatar;

        public UserInfo(String nickname, String avatar) {
            this.nickname = nickname;
            this.avatar = avatar;
        }

        public String getNickname() {
            return nickname;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
