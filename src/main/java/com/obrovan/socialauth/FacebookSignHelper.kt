/*
 * Wraps Facebook login behind a single `LoginManager` callback, which is registered once when the
 * object initializes. `sign` adds its listener to a queue and starts a login only if none is
 * pending. The success, cancel or error result then goes to every queued listener, after which the
 * queue is cleared. The host Activity must forward its `onActivityResult` here, or the callback
 * never fires.
 */
package com.obrovan.socialauth

import android.app.Activity
import android.content.Intent
import com.obmenia.utils.log.LogUtil
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

object FacebookSignHelper {
    const val TAG = "FacebookSignHelper"

    private val callbackManager: CallbackManager = CallbackManager.Factory.create()
    /**
     * Always accessed under a lock on itself; a non-empty list means a login is in flight.
     */
    private val signListeners = mutableListOf<SignListener>()

    init {
        LogUtil.i(TAG, "[init]")

        LoginManager.getInstance().registerCallback(callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    LogUtil.i(TAG, "[onSuccess] result: %s", result)
                    synchronized(signListeners) {
                        for (listener in signListeners) {
                            listener.onSuccess(result.accessToken.token)
                        }
                        // Clearing the list ends the in-flight state, so the next `sign` call
                        // starts a fresh login.
                        signListeners.clear()
                    }
                }

                override fun onCancel() {
                    LogUtil.e(TAG, "[onCancel]")
                    synchronized(signListeners) {
                        for (listener in signListeners) {
                            // A cancellation reaches listeners as an error with the code
                            // "USER_CANCELED".
                            listener.onError("USER_CANCELED", "User canceled")
                        }
                        signListeners.clear()
                    }
                }

                override fun onError(error: FacebookException) {
                    LogUtil.e(TAG, "[onError]", error)
                    synchronized(signListeners) {
                        for (listener in signListeners) {
                            // SDK errors carry an empty code, and the message falls back to
                            // "unknown".
                            listener.onError("", error.localizedMessage ?: "unknown")
                        }
                        signListeners.clear()
                    }
                }
            })
    }

    fun sign(activity: Activity?, listener: SignListener) {
        LogUtil.i(TAG, "[sign] start")

        synchronized(signListeners) {
            // A second call during a pending login only queues its listener and shares the first
            // login's result.
            if (signListeners.isNotEmpty()) {
                LogUtil.i(TAG, "[start] ignore, signing")
                signListeners.add(listener)
                return
            }

            signListeners.add(listener)
        }

        val tk = AccessToken.getCurrentAccessToken()
        // An unexpired current token is logged out before the new login starts.
        if (tk != null && !tk.isExpired) {
            LogUtil.i(TAG, "[sign] logout old user first")
            LoginManager.getInstance().logOut()
        }

        LoginManager.getInstance()
            .logInWithReadPermissions(
                activity!!,
                mutableListOf("public_profile", "email", "user_friends")
            )
    }

    /**
     * Hands the activity result to the callback manager, which dispatches it to the callback
     * registered in `init`.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
