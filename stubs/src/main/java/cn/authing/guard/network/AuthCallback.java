// Stand-in for cn.authing.guard.network.AuthCallback (Authing Guard is not served).
package cn.authing.guard.network;

public interface AuthCallback<T> {
    void call(int code, String message, T data);
}
