// Stand-in for cn.authing.guard.Authing (Authing Guard is not served). Its settings are accepted
// and not used.
package cn.authing.guard;

import android.content.Context;

public class Authing {

    public enum AuthProtocol {
        EOIDC
    }

    public static void init(Context context, String appId) {
    }

    public static void setAuthProtocol(AuthProtocol protocol) {
    }
}
