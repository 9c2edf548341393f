/*
 * Reads and writes the app's persistent state in one private preferences file. The app id and
 * group message interval are stored as plain values; the other objects are stored as Gson JSON
 * under fixed keys. Reads return null for a key that was never written, except role authority,
 * which falls back to a bean with every flag false. Saving role authority also updates the static
 * showFileHelper flag.
 */
package com.dorlatra.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.Utils;
import com.dorlatra.base.http.api.GroupActiveConfigurationApi;
import com.dorlatra.base.http.api.UserInfoApi;
import com.dorlatra.base.http.api.UserRoleAuthorityApi;
import com.dorlatra.jimsdk.http.model.LoginModel;
import com.dorlatra.jimsdk.model.BootInfo;

/**
 * The app's saved state: current app id, signed-in user and profile, boot info, role authority and group
 * settings, each kept as JSON in the "sp_manager" preferences.
 */
public class SpManager {
    /** Whether the file helper conversation is shown; set from the saved role authority. */
    public static volatile boolean showFileHelper;
    /** The last showFileHelper value that was announced on the "showFileHelper" event. */
    public static volatile boolean cachedFileHelperEnabled;

    private static final SpManager INSTANCE = new SpManager();

    public static SpManager getInstance() {
        return INSTANCE;
    }

    /**
     * Looked up on every call through the app context, so no preferences reference is kept. Utils
     * must already be initialized with the application.
     */
    private SharedPreferences prefs() {
        return Utils.getApp().getSharedPreferences("sp_manager", Context.MODE_PRIVATE);
    }

    private <T> T read(String key, Class<T> type) {
        String json = prefs().getString(key, null);
        // Returns null when the key was never stored, so each typed getter can return null.
        return json == null ? null : GsonUtils.fromJson(json, type);
    }

    private void write(String key, Object value) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value in memory.
        prefs().edit().putString(key, GsonUtils.toJson(value)).apply();
    }

    public String getCurrentAppId() {
        return prefs().getString("current_app_id", null);
    }

    public void setCurrentAppId(String appId) {
        prefs().edit().putString("current_app_id", appId).apply();
    }

    public BootInfo getBootInfo() {
        return read("boot_info", BootInfo.class);
    }

    public void saveBootInfo(BootInfo bootInfo) {
        write("boot_info", bootInfo);
    }

    public LoginModel getLoginModel() {
        return read("login_model", LoginModel.class);
    }

    public void saveLoginModel(LoginModel loginModel) {
        write("login_model", loginModel);
    }

    public UserInfoApi.UserInfo getUserInfo() {
        return read("user_info", UserInfoApi.UserInfo.class);
    }

    public void saveUserInfo(UserInfoApi.UserInfo userInfo) {
        write("user_info", userInfo);
    }

    public void setGroupMessageInterval(int seconds) {
        prefs().edit().putInt("group_message_interval", seconds).apply();
    }

    public void saveUserRoleAuthority(UserRoleAuthorityApi.UserRoleAuthorityBean authority) {
        write("role_authority", authority);
        // Only showFileHelper changes here; cachedFileHelperEnabled is left as it was. authority
        // must be non-null.
        showFileHelper = authority.isFileHelper();
    }

    private UserRoleAuthorityApi.UserRoleAuthorityBean roleAuthority() {
        UserRoleAuthorityApi.UserRoleAuthorityBean authority = read("role_authority", UserRoleAuthorityApi.UserRoleAuthorityBean.class);
        // Before any save, every permission check answers false; for example, isGroupSendEnabled
        // is false on a fresh install.
        return authority != null ? authority : new UserRoleAuthorityApi.UserRoleAuthorityBean();
    }

    public boolean isAddFriendEnabled() {
        return roleAuthority().isAddFriend();
    }

    public boolean isCreateGroupEnabled() {
        return roleAuthority().isCreateGroup();
    }

    public boolean isGroupSendEnabled() {
        return roleAuthority().isGroupSend();
    }

    public void saveGroupActiveConfiguration(GroupActiveConfigurationApi.Result result) {
        write("group_active_configuration", result);
    }
}
