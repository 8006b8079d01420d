// Stand-in for cn.authing.guard.data.UserInfo (Authing Guard is not served).
package cn.authing.guard.data;

public class UserInfo {

    private String idToken;

    public String getIdToken() {
        return idToken;
    }
}
