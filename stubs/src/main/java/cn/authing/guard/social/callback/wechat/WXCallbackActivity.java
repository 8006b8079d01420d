// Stand-in for cn.authing.guard.social.callback.wechat.WXCallbackActivity (Authing Guard is not
// served). There is no Authing sign-in to hand a WeChat result to, so it closes at once.
package cn.authing.guard.social.callback.wechat;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
