package standin;

import com.dorlatra.base.http.api.UserInfoApi;
import com.dorlatra.base.utils.SpManager;
import com.dorlatra.jimsdk.http.model.LoginModel;

/**
 * Stand-in for the sign-in flow, which is outside this slice: it puts a signed-in user, the
 * user's profile and the current app id where SpManager reads them, before the app starts.
 */
public final class SignIn {
    private SignIn() {
    }

    public static void signIn(String appId, String userUid, String nickname) {
        SpManager.getInstance().setCurrentAppId(appId);
        SpManager.getInstance().saveLoginModel(new LoginModel(userUid));
        SpManager.getInstance().saveUserInfo(new UserInfoApi.UserInfo(nickname, null));
    }
}
