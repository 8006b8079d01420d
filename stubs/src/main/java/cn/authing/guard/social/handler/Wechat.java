// Stand-in for cn.authing.guard.social.handler.Wechat (Authing Guard is not served). Without
// Authing there is no sign-in, so every login reports a failure.
package cn.authing.guard.social.handler;

import android.content.Context;

import cn.authing.guard.data.UserInfo;
import cn.authing.guard.network.AuthCallback;

public class Wechat {

    public void login(Context context, Object options, AuthCallback<UserInfo> callback) {
        callback.call(500, "WeChat sign-in through Authing is not available", null);
    }
}
