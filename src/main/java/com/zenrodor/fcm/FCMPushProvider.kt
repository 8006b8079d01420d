/*
 * Provides Firebase Cloud Messaging registration to ZenroDorClient. register sets up a
 * notification channel, then waits for Firebase's asynchronous token request and caches the token.
 * It then reports the token to the client's push receiver and resumes with true, or fails with a
 * BusinessException. getRegisterId reads that cache, so it succeeds only after a successful
 * register on the same instance; unRegister does nothing and returns true.
 */
package com.zenrodor.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.ktx.extension.resumeSafely
import com.obmenia.ktx.extension.resumeWithExceptionSafely
import com.obmenia.utils.AppContext
import com.obmenia.utils.BusinessException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.zenrodor.core.BaseZenroDorProvider
import com.zenrodor.core.ZenroDorClient
import com.zenrodor.core.ZenroDorPlatform
import com.zenrodor.core.RegisterType
import kotlinx.coroutines.suspendCancellableCoroutine

class FCMPushProvider : BaseZenroDorProvider() {

    override val platformName: String = PLATFORM

    private val handler = ZenroDorClient.handler

    /**
     * Set only by a successful register and null until then, which makes getRegisterId throw.
     */
    private var token: String? = null

    override suspend fun register(context: Context, type: RegisterType): Boolean =
        suspendCancellableCoroutine { continuation ->
            createNotificationChannel(context)

            handler.logger.d(TAG, "register start")
            // The suspended caller resumes only inside this completion listener, and no
            // cancellation handler is attached, so cancelling the caller does not stop the token
            // request.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    token = task.result
                    handler.logger.d(TAG, "register success")

                    handler.pushReceiver.onRegisterSucceed(
                        context,
                        ZenroDorPlatform(platformName, token!!)
                    )

                    continuation.resumeSafely(true)
                } else {
                    handler.logger.e(TAG, "register failed", task.exception)

                    // The failure's message, or null when the task has no exception, becomes the
                    // BusinessException text.
                    continuation.resumeWithExceptionSafely(BusinessException(null, task.exception?.localizedMessage))
                }
            }
        }

    override suspend fun unRegister(context: Context): Boolean = true

    override suspend fun getRegisterId(context: Context): String =
        token ?: throw BusinessException(null, "register failed")

    /**
     * Support depends only on Google Play services being available, checked with the application
     * context rather than the one passed in.
     */
    override fun isSupport(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppContext.appContext) ==
            ConnectionResult.SUCCESS

    private fun createNotificationChannel(context: Context) {
        // Notification channels exist only from Android 8.0 (API 26), so older versions skip
        // channel setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channelId =
            AppContext.appContext.getString(R.string.default_notification_channel_id)

        val channel = NotificationChannel(
            channelId,
            AppContext.appContext.getString(R.string.default_notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        )

        channel.description =
            AppContext.appContext.getString(R.string.default_notification_channel_desc)

        // Creating a channel whose ID already exists makes no duplicate, so each register call
        // reuses the same channel.
        notificationManager.createNotificationChannel(channel)
    }

    companion object {

        const val PLATFORM = "fcm"

        const val TAG = "fcm"
    }
}
