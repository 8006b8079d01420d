/*
 * Debug screen for a tester: it saves overrides for the web URL, server URL and app name, switches
 * between the "v0" and "v1" js versions, and triggers test flows for push, WeChat and Facebook
 * login, notifications, calendar events and js upgrades. All views go through binding.
 * fbLoginCallback is set by facebookLogin and later fed results by onActivityResult. Saving
 * validates the URLs, writes them to MMKV and PreferenceUtil, then kills the process. onCreate
 * finishes the activity right after super returns.
 */
package com.obrovan.test

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.obmenia.calendarevent.CalendarEventUtil
import com.obmenia.elisi.elisiwrapper.databinding.ActivityDebugBinding
import com.obmenia.extension.isValidHttpUrl
import com.obmenia.utils.BusinessException
import com.obmenia.utils.PreferenceUtil
import com.obmenia.utils.ToastHelper
import com.obmenia.utils.UIUtil
import com.obmenia.utils.log.LogUtil
import com.obrovan.MainActivity
import com.obrovan.app.BaseActivity
import com.obrovan.performance.NetworkReachableChecker
import com.obrovan.push.ElisiPushReceiver
import com.obrovan.uprade.NewWebVersionManager
import com.obrovan.uprade.WebVersionManager
import com.obrovan.web.action.ActionDispatcher
import com.obrovan.web.action.NotificationAction
import com.obrovan.web.action.UpdateJsAction
import com.obrovan.widget.StartWebParams
import com.obrovan.widget.WebActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.zenrodor.core.ZenroDorClient
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONObject

class DebugActivity : BaseActivity() {
    /**
     * lateinit, so reading it before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityDebugBinding
    /**
     * Stays null until facebookLogin runs, so earlier activity results are not forwarded anywhere.
     */
    private var fbLoginCallback: CallbackManager? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

    private fun setupSwitchJsVersion() {
        // The label names the version the button switches to: while "v1" is current it offers the
        // old js.
        if (WebVersionManager.preferredVersion == "v1") {
            binding.btnSwitchJsVersion.text = "切换到旧版 js"
        } else {
            binding.btnSwitchJsVersion.text = "切换到新版 js"
        }

        binding.btnSwitchJsVersion.setOnClickListener {
            // Any value other than "v1" switches to "v1", so an unset or unknown version becomes
            // "v1".
            if (WebVersionManager.preferredVersion == "v1") {
                WebVersionManager.preferredVersion = "v0"
            } else {
                WebVersionManager.preferredVersion = "v1"
            }
            // Clearing the web URL makes saveAndExit skip URL validation and keep the version just
            // toggled, instead of deriving one from the URL.
            binding.etWebUrl.setText("")
            saveAndExit()
        }
    }

    private fun checkNetwork(view: View) {
        // The view argument is ignored; the probe always targets this fixed host with the
        // APP_CHECK_NETWORK tag.
        NetworkReachableChecker.checkPathReachable(Uri.parse("https://sync.service.example"), "APP_CHECK_NETWORK")
    }

    private fun saveAndExitOnClick(view: View) {
        saveAndExit()
    }

    private fun saveAndExit() {
        // Trims every character up to and including the space, so control characters are stripped
        // as well as blanks.
        val webUrl = binding.etWebUrl.text.toString().trim { it <= ' ' }
        // An empty web URL is accepted and saved as empty; only non-empty input is validated.
        if (webUrl.isNotEmpty()) {
            if (!webUrl.isValidHttpUrl()) {
                ToastHelper.show("invalid web url")
                return
            }

            // URLs containing "next" select the new js version
            WebVersionManager.preferredVersion = if (webUrl.contains("next")) "v1" else "v0"
        }

        val serverUrl = binding.etServerUrl.text.toString().trim { it <= ' ' }
        // Both URL checks run before any write, so an invalid URL returns without saving anything.
        if (serverUrl.isNotEmpty() && !serverUrl.isValidHttpUrl()) {
            ToastHelper.show("invalid server url")
            return
        }

        val appName = binding.etAppName.text.toString().trim()
        // The app name is stored even when empty.
        MMKV.defaultMMKV().encode("app_name", appName)
        PreferenceUtil.open(this).putString(PREF_KEY_WEB_URL, webUrl)
        PreferenceUtil.open(this).putString(PREF_KEY_SERVER_URL, serverUrl)

        // restart the app so the new settings take effect
        UIUtil.postToUiThreadDelayed({
            // Runs on the UI thread 1000 ms after the call; all settings have already been written
            // by then.
            Process.killProcess(Process.myPid())
        }, 1000L)
    }

    fun testBuy(view: View?) {
        // The view argument is unused; the purchase test is run by TestBuyCase.
        TestBuyCase().test()
    }

    fun testCrash(view: View?) {
        // Sends a WeChat authorization request with scope snsapi_userinfo and state wechat_login;
        // nothing in this method handles the reply.
        val api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        api.registerApp("YOUR_WECHAT_APP_ID")
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "wechat_login"
        }
        api.sendReq(req)
    }

    fun facebookLogin(view: View?) {
        binding.fbLogin.setPermissions("email")
        // Each call creates a new CallbackManager and replaces the previous one, so only the
        // latest receives results from onActivityResult.
        fbLoginCallback = CallbackManager.Factory.create()
        binding.fbLogin.registerCallback(fbLoginCallback!!, object : FacebookCallback<LoginResult> {
            override fun onCancel() {
                Toast.makeText(this@DebugActivity, "用户取消登录", Toast.LENGTH_SHORT).show()
            }

            override fun onError(error: FacebookException) {
                LogUtil.e(TAG, "[facebookLogin] error", error)
                Toast.makeText(this@DebugActivity, "登录失败" + error.localizedMessage, Toast.LENGTH_SHORT).show()
            }

            override fun onSuccess(result: LoginResult) {
                Toast.makeText(this@DebugActivity, "登录成功", Toast.LENGTH_LONG).show()
                LogUtil.d(TAG, "[facebookLogin] success, %s", result)
            }
        })
    }

    fun openWeb(view: View) {
        // The entered text is passed as-is, with no URL validation.
        WebActivity.start(this, StartWebParams(binding.etTestWebUrl.text.toString()))
    }

    private fun testNotification(view: View) {
        // Schedules one notification for the current time plus 10 × 1000 ms, that is 10 seconds
        // from now.
        val testRequest = NotificationAction.TestNotification(
            "task_id",
            System.currentTimeMillis() + 10 * 1000,
            "This is notification title"
        )
        NotificationAction.test(listOf(testRequest))
    }

    private fun openCalendarEvents(view: View) {
        // lifecycleScope cancels this work when the activity is destroyed. The same millisecond
        // range is passed to the query and to each result, with a third argument of 5.
        lifecycleScope.launch {
            val eventsFlow = CalendarEventUtil.getCalendarEvents(
                this@DebugActivity,
                1740195581000L,
                1745378659000L
            )
            eventsFlow.forEach {
                it.getCalendarEvents(1740195581000L, 1745378659000L, 5)
                LogUtil.d(TAG, it.toString())
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results so the Facebook login can finish. The safe call ignores them if
        // facebookLogin never ran.
        fbLoginCallback?.onActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("SetTextI18n")
    private fun setupPushInfo() {
        // Returning true consumes the long press after the text is copied.
        binding.tvPush.setOnLongClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("", binding.tvPush.text))
            ToastHelper.show("Push info has been copied")
            true
        }
        binding.tvMessages.setOnLongClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("", binding.tvMessages.text))
            ToastHelper.show("Push message has been copied")
            true
        }

        lifecycleScope.launch {
            // Registration must come before the id and platform are read. Only BusinessException
            // is caught and shown; any other exception propagates.
            try {
                ZenroDorClient.register(applicationContext)
                val token = ZenroDorClient.getRegisterId(this@DebugActivity.applicationContext)
                val platform = ZenroDorClient.getPlatformName()
                binding.tvPush.text = "platform: $platform\ntoken: $token"
            } catch (ex: BusinessException) {
                binding.tvPush.text = "error: ${ex.code}-${ex.message}"
            }
        }
        lifecycleScope.launch {
            // Each emitted list replaces the whole text, one entry per line. collectLatest drops
            // an unfinished update when a newer list arrives.
            ElisiPushReceiver.messages.collectLatest {
                binding.tvMessages.text = it.joinToString("\n") { it.toString() }
            }
        }
    }

    private fun setupTestJSUpgrade() {
        binding.btnTestJsUpgrade.setOnClickListener {
            AlertDialog.Builder(this)
                .setSingleChoiceItems(arrayOf("Test download latest", "Test download unknown version"), -1) { dialog, i ->
                    dialog.dismiss()
                    if (i == 0) {
                        testDownloadLatest()
                    } else {
                        testDownloadUnknown()
                    }
                }.create()
                .show()
        }
    }

    private fun testDownloadLatest() {
        // MainScope is not tied to this activity, so the coroutine keeps running after the
        // activity ends.
        MainScope().launch {
            try {
                val request = JSONObject()
                request.put("action", UpdateJsAction().action)
                request.put("data", JSONObject().also {
                    it.put("fileName", NewWebVersionManager.getOnlineLatestVersion())
                    it.put("force", true)
                    it.put("replaceIfExist", true)
                })
                // A null MainActivity.instance throws here, but the exception is caught below and
                // shown as a toast, like any other failure.
                ActionDispatcher.execute(MainActivity.instance!!, request.toString())
            } catch (ex: Exception) {
                ToastHelper.show(ex.localizedMessage)
            }
        }
    }

    private fun testDownloadUnknown() {
        val request = JSONObject()
        request.put("action", UpdateJsAction().action)
        request.put("data", JSONObject().also {
            // Appending the current time gives each request a file name that differs from the
            // last. This method has no try, so failures, including a null instance, propagate to
            // the caller.
            it.put("fileName", "elisi.12335_" + System.currentTimeMillis() + ".zip")
            it.put("replaceIfExist", true)
            it.put("force", true)
        })
        ActionDispatcher.execute(MainActivity.instance!!, request.toString())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only delegates to super; no request code is handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        private const val TAG = "DebugLog"
        /**
         * Both keys are read and written through PreferenceUtil in saveAndExit.
         */
        const val PREF_KEY_WEB_URL = "elis_url"
        const val PREF_KEY_SERVER_URL = "server_url"
        const val EXTRA_INJECTED_PARAMS = "injected_params"
    }
}
