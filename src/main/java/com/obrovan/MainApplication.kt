/*
 * Sets up the app process. onCreate starts the shared app context in every process. MMKV and the
 * rest of the setup run only in the main process, and only once the user agreement has been
 * accepted. initApplication is public so the welcome screen can call it after the user agrees.
 * Inside it, third-party SDKs and crash reporting start first, then logging, then the environment,
 * network monitoring, activity tracking and the tracker, and a startup log line comes last.
 */
package com.obrovan

import android.app.Application
import android.content.Context
import android.util.Log
import com.obmenia.http.HttpTask
import com.obmenia.utils.APP_ENVIRONMENT
import com.obmenia.utils.ActivityManager
import com.obmenia.utils.AppContext
import com.obmenia.utils.DeviceUtil
import com.obmenia.utils.Environment
import com.obmenia.utils.ProcessUtil
import com.obmenia.utils.log.LogUtil
import com.obmenia.utils.log.printer.AndroidLogcatPrinter
import com.obmenia.utils.log.printer.LogFilePrinter
import com.obmenia.utils.log.printer.Printer
import com.obrovan.app.Constants
import com.obrovan.bugly.BuglyHelper
import com.obrovan.performance.NetworkReachableChecker
import com.obrovan.push.ElisiPushReceiver
import com.obrovan.repository.UserInfoRepository
import com.obrovan.uprade.WebVersionManager
import com.obrovan.utils.CloudLogPrinter
import com.obrovan.utils.SignatureUtil
import com.obrovan.widget.NewUserAgreementDialog
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.zenrodor.core.ZenroDorClient
import com.tencent.mmkv.MMKV
import com.track.TrackHelper
import androidx.work.Configuration
import java.io.File
import java.util.ArrayList
import java.util.Locale

class MainApplication : Application(), Configuration.Provider {

    // WorkManager starts on demand with this (UpdateAppWidgetUtil uses it).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /**
     * Set by the first initApplication call so later calls return at once, since both onCreate and
     * WelcomeActivity may call it.
     */
    private var hasInitialed = false

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        initCheckPrivacy()
    }

    override fun onCreate() {
        super.onCreate()
        AppContext.init(this)

        // Other processes get only AppContext and stop here.
        if (!ProcessUtil.isMainProcess(this)) {
            return
        }

        MMKV.initialize(this)

        // check privacy
        if (NewUserAgreementDialog.isAgreed()) {
            // Without agreement nothing past MMKV is set up here; WelcomeActivity calls
            // initApplication later, once the dialog is accepted.
            initApplication()
        }
    }

    private fun initCheckPrivacy() {

    }

    fun initApplication() {
        if (hasInitialed) {
            return
        }
        hasInitialed = true

        // third party
        initThirdParty()
        BuglyHelper.init(this, false)

        // LogUtil
        initLog()
        Constants.initChannel()

        // The environment comes from comparing the active base URL with the production URL: equal
        // gives PRODUCTION, and any other URL gives DEV.
        APP_ENVIRONMENT = if (HttpTask.PRO_URL == HttpTask.URL) Environment.PRODUCTION else Environment.DEV

        printSignatureInfo()
        // network
        NetworkReachableChecker.monitorNetwork()
        // ActivityManager
        initActivityLifecycle()
        // Tracker
        initTracker()

        ZenroDorClient.setPushReceiver(ElisiPushReceiver)
        WebVersionManager.determineStrategy()

        LogUtil.i(TAG, "application started, %s", initialLog)
    }

    /**
     * Rebuilt on each read from the build version and hash, uid, device id and session id; the
     * English locale keeps the formatting fixed whatever the device locale is.
     */
    private val initialLog: String
        get() = String.format(
            Locale.ENGLISH,
            "version: v%s-%s, uid: %s, DEVICE_UUID: %s, JS_SESSION: %s",
            "8.58.0112",
            "6a2e76c",
            UserInfoRepository.getUid(),
            DeviceUtil.getDeviceId(this),
            Constants.SESSION_ID
        )

    private fun initLog() {
        // logcat and file printers are registered but disabled
        val loggable = false
        val logConfig =
            LogUtil.LogConfig()
                .debug(true)
        // The limits are 10240 * 100 = 1,024,000 and 10, the same first two size arguments given
        // to the LogFilePrinter below.
        logConfig.fileLog(File(filesDir, "log").absolutePath, 10240 * 100, 10)
        val printers: MutableList<Printer> = ArrayList()
        // Printers are added in the order cloud, logcat, file; only the cloud printer has no
        // isLoggable override here.
        printers.add(CloudLogPrinter())
        printers.add(object : AndroidLogcatPrinter() {
            override fun isLoggable(
                tag: String,
                priority: Int
            ): Boolean {
                return loggable
            }
        })
        printers.add(object : LogFilePrinter(
            File(filesDir, "log").absolutePath, 10240 * 100, 10, 3
        ) {
            override fun isLoggable(
                tag: String,
                priority: Int
            ): Boolean {
                return loggable
            }
        })
        logConfig.printers(printers)
        LogUtil.init(logConfig)
    }

    private fun printSignatureInfo() {
        // These go straight to android.util.Log, not LogUtil, so they reach logcat even though the
        // LogUtil logcat printer is off.
        val keyHash = SignatureUtil.getKeyHash(this)
        Log.d("ElisiLog", "KeyHash: $keyHash")

        val sha1 = SignatureUtil.getSHA1(this)
        Log.d("ElisiLog", "SHA1: $sha1")
    }

    private fun initActivityLifecycle() {
        // From here on the ActivityManager singleton gets lifecycle callbacks for each activity in
        // this process.
        registerActivityLifecycleCallbacks(ActivityManager.getInstance())
    }

    private fun initThirdParty() {
        FirebaseApp.initializeApp(this)
        try {
            // A Facebook init failure is logged and swallowed so the rest of initApplication still
            // runs; the Firebase call has no such guard.
            FacebookSdk.sdkInitialize(this)
        } catch (e: Exception) {
            Log.i(TAG, "Failed to auto initialize the Facebook SDK", e)
        }
    }

    private fun initTracker() {
        // Builds for the Chinese app store skip the tracker entirely.
        if (Constants.isForChineseAppStore()) return
        TrackHelper.init(
            this,
            "YOUR_TRACK_APP_ID",
            "google",
            LogUtil.isDebug()
        )
    }

    companion object {
        private const val TAG = "MainApplication"
    }
}
