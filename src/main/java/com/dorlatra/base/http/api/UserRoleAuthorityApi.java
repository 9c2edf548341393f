/*
 * A request for what a user's role permits, sent with the user's uid. SpManager saves the bean's
 * four flags. fileHelper sets showFileHelper, and the other flags answer isAddFriendEnabled,
 * isCreateGroupEnabled and isGroupSendEnabled.
 */
package com.dorlatra.base.http.api;

import com.dorlatra.jimsdk.http.HttpApi;

/**
 * What a user's role allows.
 */
public class UserRoleAuthorityApi implements HttpApi {
    private String userUid;

    public UserRoleAuthorityApi setUserUid(String userUid) {
        this.userUid = userUid;
        return this;
    }

    @Override
    public String getApi() {
        return "user/v1/roleAuthority";
    }

    /**
     * A flag missing from the reply keeps the Java default, false.
     */
    public static class UserRoleAuthorityBean {
        private boolean fileHelper;
        private boolean addFriend;
        private boolean createGroup;
        private boolean groupSend;

        public boolean isFileHelper() {
            return fileHelper;
        }

        public boolean isAddFriend() {
            return addFriend;
        }

        public boolean isCreateGroup() {
            return createGroup;
        }

        public boolean isGroupSend() {
            return groupSend;
        }
    }
}
