/*
 * Hosts a web front end in a WebView, bridges messages between that page and native code, and
 * reacts to system events while the page runs. onCreate starts the local web server through
 * setupView, and the server's success callback hands its URL to loadWeb, which configures the
 * WebView, installs the clients and the appBridge JavaScript interface, and loads the page. Pages
 * talk to native code through the injected postMessage shim, which reaches onReceiveWebViewMsg and
 * then ActionDispatcher. Native code answers through sendMsgToWebView. Notification broadcasts,
 * calendar changes, lifecycle callbacks and the health checker push messages the same way. homeUrl
 * and isWebStarted are shared state: homeUrl is null until loadWeb runs, and isWebStarted flips on
 * the first "web_rendered" message and is cleared by reload and onDestroy.
 */
package com.obrovan

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.database.ContentObserver
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.CalendarContract
import android.text.TextUtils
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.elisi.elisiwrapper.databinding.ActivityMainBinding
import com.obmenia.ktx.extension.lastPathSegment
import com.obmenia.remoteconfig.RemoteConfigManager
import com.obmenia.utils.IntentUtils
import com.obmenia.utils.JsonUtil
import com.obmenia.utils.ToastHelper
import com.obmenia.utils.UIUtil
import com.obmenia.utils.UrlUtil
import com.obmenia.utils.log.LogUtil
import com.obmenia.bus.RxBus
import com.obmenia.bus.RxSubscriptions
import com.obrovan.app.BaseActivity
import com.obrovan.app.Constants
import com.obrovan.app.IntentHandler
import com.obrovan.appwidget.RefreshFrom
import com.obrovan.appwidget.UpdateAppWidgetUtil
import com.obrovan.appwidget.WidgetDataManager
import com.obrovan.event.HasCalendarAccessEvent
import com.obrovan.performance.NetworkReachableChecker
import com.obrovan.performance.WebStartTracker
import com.obrovan.repository.UserInfoRepository
import com.obrovan.socialauth.FacebookSignHelper
import com.obrovan.socialauth.GoogleSignHelper
import com.obrovan.uprade.WebVersionManager
import com.obrovan.uprade.app.AppUpgradeManager
import com.obrovan.web.ElisiWebHelper
import com.obrovan.web.ElisiWebServer
import com.obrovan.web.WebJsChecker
import com.obrovan.web.WebRequestInterceptor
import com.obrovan.web.action.ActionDispatcher
import com.obrovan.web.action.ActionRequester
import com.obrovan.web.action.NotificationSettingsAction
import com.obrovan.widget.CustomDialog
import com.obrovan.widget.WebFileChooser

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

import okhttp3.internal.toHexString

import org.json.JSONObject

import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Acts as the ActionRequester that actions resolve against and as the ping/reload delegate of
 * WebJsChecker; both roles end in sendMsgToWebView or in reloading homeUrl.
 */
class MainActivity : BaseActivity(), ActionRequester, WebJsChecker.PingPongDelegate {

    private val webRequestInterceptor = WebRequestInterceptor()

    private val intentHandler = IntentHandler(this)
    private val webFileChooser = WebFileChooser(this)

    /**
     * Becomes true only in onWebRendered and gates one-time startup work, refreshTasks and the
     * network-denied dialog; reload sets it back to false so the next render repeats that startup
     * work.
     */
    override var isWebStarted = false
    /**
     * Base URL returned by the local server; canGoBack, isHomeOrigin, reload and loadDeepLink all
     * compare against it or build on it, so it must be set by loadWeb first.
     */
    private var homeUrl: String? = null
    private lateinit var binding: ActivityMainBinding
    /**
     * Elapsed-realtime timestamp of the last back press on the home page, compared against
     * DOUBLE_CLICK_BACK_LIMIT.
     */
    private var lastClickBackTime: Long = 0
    lateinit var startTracker: WebStartTracker
    private var notificationReceiver: BroadcastReceiver? = null
    private var webJsChecker: WebJsChecker? = null

    /**
     * Set once and never cleared, so the access-denied dialog appears at most once per activity
     * instance.
     */
    private var networkAccessDeniedShown: Boolean = false
    /**
     * Cleared again when the network error dialog is dismissed, so at most one of those dialogs is
     * visible at a time.
     */
    private var networkErrorShown: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Constants.isSystemDarkMode =
            (resources.configuration.uiMode and UI_MODE_NIGHT_MASK) == UI_MODE_NIGHT_YES
        super.onCreate(savedInstanceState)
        // Publishes this activity through the companion's instance; onDestroy clears it only if it
        // still points here.
        instance = this
        LogUtil.d(TAG, "Constants.isSystemDarkMode: ${Constants.isSystemDarkMode}")
        val rootView = ActivityMainBinding.inflate(layoutInflater).root
        setContentView(rootView)
        binding = ActivityMainBinding.bind(rootView)
        binding.splashView.show()
        setupView()
        RemoteConfigManager.update()
        UpdateAppWidgetUtil.startOrStop()
        UpdateAppWidgetUtil.showNoAlarmPermissionIfNeeded(this)
        webJsChecker = WebJsChecker(this, this)

        // Runs in lifecycleScope, so the calendar observer is unregistered when the scope is
        // cancelled at destroy.
        lifecycleScope.launch {
            monitorCalendarChange()
        }
    }

    private fun setupView() {
        startTracker = WebStartTracker()
        startTracker.start(binding.webview)
        ElisiWebHelper.setWebUserAgent(binding.webview.settings.userAgentString)
        // The server starts asynchronously. The page is loaded only from onSuccess, which posts
        // loadWeb to the UI thread because WebView must be driven from there. On failure the user
        // sees a toast and nothing is loaded, so homeUrl stays null.
        ElisiWebServer.getInstance().startIfNeededAsync(object : ElisiWebServer.StartCallback {
            override fun onSuccess(newServer: Boolean, url: String) {
                startTracker.onServerStarted()
                UIUtil.runOnUiThread {
                    loadWeb(url)
                }
            }

            override fun onFail(error: Throwable) {
                ToastHelper.show(error.localizedMessage)
                startTracker.onServerError(error)
            }

            override fun onTrackMsg(msg: String) {
                startTracker.addLog(msg)
            }
        })
        WebVersionManager.checkUpgrade()
        registerListeners()
    }

    fun setNotificationBarColor(notificationBarColor: Int) {
        // Under the new strategy the page handles its own status bar area, so native colouring is
        // skipped.
        if (WebVersionManager.isNewStrategy) {
            return
        }
        LogUtil.i(TAG, "setNotificationBarColor color: ${notificationBarColor.toHexString()}")
        binding.container.setBackgroundColor(notificationBarColor)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intentHandler.onNewIntent(intent)
    }

    @Suppress("DEPRECATION")
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun loadWeb(url: String) {
        homeUrl = url
        binding.webview.settings.javaScriptEnabled = true
        val webSettings: WebSettings = binding.webview.settings
        startTracker.addLog("Web-UA: ${webSettings.userAgentString}")
        //配置WebView
        webSettings.defaultTextEncodingName = "utf-8"
        webSettings.domStorageEnabled = true //启用或禁用DOM Storage API
        webSettings.allowFileAccess = true
        // 设置缓存模式
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        // On Android Q and later, forced darkening is turned off when the app is not in dark mode,
        // so the page is not auto-inverted in light mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isDarkMode()) {
            webSettings.forceDark = WebSettings.FORCE_DARK_OFF
        }

        // Registers this activity as window.appBridge; only methods annotated with
        // @JavascriptInterface, such as onReceiveWebViewMsg and onNativeMessageLost, can be called
        // from the page.
        binding.webview.addJavascriptInterface(this, "appBridge")
        binding.webview.webChromeClient = object : WebChromeClient() {

            override fun onJsAlert(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {
                LogUtil.d("Web-Log", "[onJsAlert] ", message)
                return super.onJsAlert(view, url, message, result)
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                val logLevel = consoleMessage.messageLevel()
                val text = String.format(
                    Locale.ENGLISH,
                    "[onConsoleMessage] level: %s, msg: %s",
                    logLevel,
                    consoleMessage.message()
                )
                startTracker.addLog(text)
                if (logLevel == ConsoleMessage.MessageLevel.ERROR) {
                    LogUtil.e("Web-Log", text)
                } else {
                    LogUtil.d("Web-Log", text)
                }
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri?>?>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                return webFileChooser.onShowFileChooser(
                    webView,
                    filePathCallback,
                    fileChooserParams
                )
            }
        }

        //设置webview的client
        binding.webview.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                injectJavascript(view)
            }

            override fun onLoadResource(view: WebView, url: String) {
                super.onLoadResource(view, url)
                LogUtil.d("Web-Request", "[onLoadResource] url: $url")
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                injectJavascript(view)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url?.toString()
                // For mailto links the scheme prefix is stripped and the rest goes to the email
                // intent; returning true stops the WebView from trying to load the mailto URL
                // itself.
                if (url?.startsWith("mailto:") == true) {
                    val email = "mailto:".toRegex().replaceFirst(url, "")
                    IntentUtils.sendEmail(this@MainActivity, email, null, null)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            // WebView calls this off the UI thread for every resource. The interceptor may serve
            // the resource, using the server's index file name. A null result lets the WebView
            // fetch the resource normally, and the elapsed time is logged either way.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val startTime = SystemClock.elapsedRealtime()
                val msgStart = String.format(
                    Locale.ENGLISH,
                    "webRequest start, url: %s",
                    request.url
                )
                startTracker.addLog(msgStart)
                val response = webRequestInterceptor.shouldInterceptRequest(
                    request,
                    ElisiWebServer.getInstance().indexFileName
                )
                val cost = SystemClock.elapsedRealtime() - startTime
                val msg = String.format(
                    Locale.ENGLISH,
                    "webRequest end, url: %s, code: %s, cost: %s",
                    request.url,
                    response?.statusCode,
                    cost
                )
                startTracker.addLog(msg)
                return response
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                super.onReceivedError(view, request, error)
                // Combines code and description, such as "-2 net::ERR_NAME_NOT_RESOLVED"; this
                // string feeds the login dialog, the reachability check and the access-denied test
                // below.
                val msg = error?.let { "${error.errorCode} ${error.description}" }
                LogUtil.e("Web-Request", "[onReceivedError] error: %s, url: %s", msg, request?.url)
                lifecycleScope.launch {
                    showNetworkErrorIfNeededWhenLogin(request?.url, msg)
                }
                NetworkReachableChecker.checkPathReachable(request?.url, msg)
                val errorMsgLog =
                    String.format(
                        Locale.ENGLISH, "webReceivedError url: %s, error: %s",
                        request?.url, msg
                    )
                startTracker.addLog(errorMsgLog)
                msg?.let {
                    // Matched case-insensitively as a substring, so any description containing
                    // this marker triggers the permission dialog.
                    if (it.uppercase(Locale.ENGLISH).contains("ERR_NETWORK_ACCESS_DENIED")) {
                        onNetworkAccessDenied()
                    }
                }
            }
        }
        // The one-time token is sent only while it is non-empty. onWebRendered clears it after the
        // first render, so later loads go to the bare homeUrl.
        val token = WebVersionManager.oneTimeToken
        var loadUrl = url
        if (!token.isNullOrEmpty()) {
            val paramMap = HashMap<String, String>()
            paramMap["preferred_version"] = WebVersionManager.preferredVersion.orEmpty()
            paramMap["onetime_token"] = token
            paramMap["token_uid"] = WebVersionManager.tokenUid.orEmpty()
            loadUrl = UrlUtil.appendParams(loadUrl, paramMap)
        }
        binding.webview.loadUrl(loadUrl)
        // Injected straight after loadUrl in addition to onPageStarted and onPageFinished; see
        // injectJavascript for why it is repeated.
        injectJavascript(binding.webview)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first walks WebView history. Away from home it only navigates, and on the home page
        // two presses within DOUBLE_CLICK_BACK_LIMIT are needed to exit.
        if (canGoBack()) {
            binding.webview.goBack()
        } else {
            // Example: a press at 10000 ms shows the toast and records 10000; a press at 11500 ms
            // gives 1500 < 2000 and exits, while one at 12500 ms gives 2500 and only shows the
            // toast again.
            if (SystemClock.elapsedRealtime() - lastClickBackTime < DOUBLE_CLICK_BACK_LIMIT) {
                super.onBackPressed()
            } else {
                ToastHelper.show(R.string.click_back_again_to_exit_app)
            }
            lastClickBackTime = SystemClock.elapsedRealtime()
        }
    }

    private fun canGoBack(): Boolean {
        val url = binding.webview.url
        if (TextUtils.isEmpty(url)) {
            return false
        }
        val uri = Uri.parse(url)
        val fragment = uri.fragment
        // A bare "#" or "#/" fragment is treated as the same page as the URL without it. For
        // example homeUrl + "/#/" is cut to homeUrl + "/", while homeUrl + "/#/settings" keeps its
        // fragment and so is not treated as home.
        val realUrl = if (url!!.contains("#")
            && (TextUtils.isEmpty(fragment) || "/" == fragment)
        ) {
            val split = url.split("#")
            split[0]
        } else {
            url
        }
        // On the home page, history is not walked back. Back falls through to the double-press
        // exit. The WebView adds a "/" to the home URL, which has none.
        return if (TextUtils.equals(homeUrl, realUrl.trimEnd('/'))) {
            false
        } else binding.webview.canGoBack()
    }

    @Suppress("ControlFlowWithEmptyBody")
    private fun injectJavascript(webView: WebView) {
        LogUtil.d(TAG, "[injectJavascript] injectInfo: %s", ElisiWebHelper.getInjectInfo(this))
        // Each new document gets a fresh window. Because of that, the inject script and the
        // postMessage shim are reapplied on page start, on page finish and right after loadUrl.
        // Without the shim, web messages never reach onReceiveWebViewMsg. They are evaluated
        // rather than loaded as javascript: URLs, which would replace the page URL on some hosts.
        webView.evaluateJavascript("(function(){${ElisiWebHelper.getInjectInfo(this)}})();", null)
        webView.evaluateJavascript("window.postMessage = function(msg) {window.appBridge.onReceiveWebViewMsg(msg)};", null)
    }

    /**
     * Called from JavaScript on a WebView background thread, which is why the work is moved into
     * lifecycleScope on the main thread before the WebView is read.
     */
    @JavascriptInterface
    @Suppress("unused")
    fun onReceiveWebViewMsg(msg: String?) {
        if (msg.isNullOrEmpty()) {
            return
        }
        this.lifecycleScope.launch {
            // Messages are executed only while the current page shares scheme, host and port with
            // homeUrl, so pages from other origins cannot dispatch actions.
            if (!isHomeOrigin(binding.webview.url)) {
                LogUtil.w(TAG, "[onReceiveWebViewMsg] ignored message from other origin")
                return@launch
            }
            // ActionDispatcher.execute runs the action and returns its name; only "web_rendered"
            // needs extra handling here.
            val action = ActionDispatcher.execute(this@MainActivity, msg)
            if (action == "web_rendered") {
                onWebRendered(msg)
            }
        }
    }

    /**
     * Compares origins only. Uri.getPort returns -1 when no port is given, so two URLs without
     * ports match, and a page that differs only by an explicit port does not. It returns false
     * before loadWeb has set homeUrl.
     */
    private fun isHomeOrigin(pageUrl: String?): Boolean {
        val home = homeUrl ?: return false
        if (pageUrl.isNullOrEmpty()) {
            return false
        }
        val page = Uri.parse(pageUrl)
        val base = Uri.parse(home)
        return page.scheme.equals(base.scheme, ignoreCase = true)
                && page.host.equals(base.host, ignoreCase = true)
                && page.port == base.port
    }

    private fun onWebRendered(msg: String?) {
        LogUtil.i(TAG, "[onWebRendered]")
        // Guarded so that repeated render messages do not restart tracking or the checker and do
        // not re-handle the launch intent; the intent waits 1 s so the page can settle first.
        if (!isWebStarted) {
            isWebStarted = true
            startTracker.onWebStarted()
            LogUtil.i("MainActivity", "MainActivity-onWebRendered")
            WebVersionManager.oneTimeToken = null
            webJsChecker!!.startCheck()
            lifecycleScope.launch {
                delay(1000)
                intentHandler.handleIntent(intent)
            }
        }
        var enterFullscreen = false
        // Fullscreen is read from data.supportFullscreen only under the new strategy. A missing or
        // malformed payload falls back to false, so each render sets fullscreen explicitly.
        if (WebVersionManager.isNewStrategy && msg != null) {
            enterFullscreen = try {
                val json = JSONObject(msg)
                val data = json.getJSONObject("data")
                data.optBoolean("supportFullscreen")
            } catch (e: Exception) {
                false
            }
        }
        binding.container.setFullscreen(enterFullscreen)
        // The splash stays up for 500 ms after each render message before hiding.
        lifecycleScope.launch {
            delay(500)
            binding.splashView.hide()
        }
    }

    @JavascriptInterface
    @Suppress("unused")
    fun onNativeMessageLost(msg: String?) {
        // Called by the page through appBridge and passed straight to the checker.
        webJsChecker!!.onNativeMessageLost(msg!!)
    }

    /**
     * Drops the message if binding has not been assigned yet or if the message is null; sending
     * goes through lifecycleScope so the WebView is touched on the main thread.
     */
    fun sendMsgToWebView(msg: String?) {
        if (this::binding.isInitialized && msg != null) {
            lifecycleScope.launch {
                ActionDispatcher.sendMsg(binding.webview, msg)
            }
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The file chooser gets first claim on the result. Only when it declines do both sign-in
        // helpers see it, before the superclass does.
        if (webFileChooser.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        FacebookSignHelper.onActivityResult(requestCode, resultCode, data)
        GoogleSignHelper.getInstance().onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Lets ActionRequester callers reach this activity.
     */
    override val activity: AppCompatActivity
        get() = this

    /**
     * Action results are returned to the page as ordinary messages.
     */
    override fun resolve(msg: String?) {
        sendMsgToWebView(msg)
    }

    override fun onDestroy() {
        // A newer MainActivity may already have replaced instance, so it is cleared only when it
        // still points to this one.
        if (instance === this) {
            instance = null
        }
        isWebStarted = false
        // startTracker is lateinit and set in setupView, so release is skipped if onCreate did not
        // get that far.
        if (this::startTracker.isInitialized) {
            startTracker.release()
        }
        unregisterListeners()
        binding.webview.destroy()
        super.onDestroy()
    }

    private fun registerListeners() {
        // Null check prevents registering a second receiver; unregisterListeners resets it to null
        // so registration can happen again.
        if (notificationReceiver == null) {
            notificationReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Turns a local notification broadcast into
                    // {"action":"received_notification","data":{"id":...,"title":...}} for the
                    // page; the bundle extra is required.
                    val bundle = intent.getBundleExtra("notification")!!
                    val notificationObject: MutableMap<String, Any> = HashMap()
                    notificationObject["action"] = "received_notification"
                    val data: MutableMap<String, String?> = HashMap()
                    data["id"] = bundle.getString("notificationId")
                    data["title"] = bundle.getString("title")
                    notificationObject["data"] = data
                    val msg = JsonUtil.toJson(notificationObject)
                    sendMsgToWebView(msg)
                }
            }
            LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(
                    notificationReceiver!!, IntentFilter(
                        "notifications-scheduled-notification"
                    )
                )
        }
    }

    private fun unregisterListeners() {
        if (notificationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver!!)
            notificationReceiver = null
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume pushes notification settings to the page, checks for app updates, and
        // refreshes widget data and widgets.
        NotificationSettingsAction.sendNotificationSettings(this)
        AppUpgradeManager.checkUpdateIfNeeded(this)
        lifecycleScope.launch {
            WidgetDataManager.refresh(applicationContext, RefreshFrom.ACTIVITY_RESUME)
        }
        UpdateAppWidgetUtil.update(this, "MainActivity-onResume")
    }

    /**
     * Called by WebJsChecker; the page is expected to answer this ping.
     */
    override fun ping() {
        val json = JSONObject()
        json.put("action", "ping")
        sendMsgToWebView(json.toString())
    }

    /**
     * Reloads the home page and clears isWebStarted, so the next "web_rendered" runs first-render
     * setup again.
     */
    override fun reload() {
        isWebStarted = false
        binding.webview.loadUrl(homeUrl!!)
    }

    override fun onPause() {
        super.onPause()
        lifecycleScope.launch {
            WidgetDataManager.refresh(applicationContext, RefreshFrom.ACTIVITY_PAUSE)
        }
        refreshTasks()
    }

    /**
     * Asks the page for habits, periodic tasks and tasks when leaving the foreground. put
     * overwrites "action" each time, so each of the three messages carries only one action.
     */
    private fun refreshTasks() {
        if (isWebStarted && WebVersionManager.isNewStrategy) {
            val json = JSONObject()
            json.put("action", "get_habits")
            sendMsgToWebView(json.toString())
            json.put("action", "get_periodic_tasks")
            sendMsgToWebView(json.toString())
            json.put("action", "get_tasks")
            sendMsgToWebView(json.toString())
        }
    }

    fun loadDeepLink(deepLinkQuery: String) {
        // Builds homeUrl + "/#/?" + query, so the page's hash router receives the query, such as
        // "/#/?type=x".
        binding.webview.loadUrl("$homeUrl/#/?$deepLinkQuery")
    }

    private suspend fun monitorCalendarChange() {
        // Bridges RxBus HasCalendarAccessEvent into a Flow; awaitClose removes the Rx subscription
        // when the collector is cancelled.
        val hasCalendarAccess: Flow<HasCalendarAccessEvent> = callbackFlow {
            val disposable: Disposable = RxBus.getDefault().toObservable(
                HasCalendarAccessEvent::class.java
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer { trySendBlocking(it) }
                )
            RxSubscriptions.add(disposable)
            awaitClose {
                RxSubscriptions.remove(disposable)
            }
        }
        // map to true plus distinctUntilChanged lets only the first access event through, so the
        // observer is registered once. It then waits in awaitCancellation until lifecycleScope is
        // cancelled.
        hasCalendarAccess.map { true }.distinctUntilChanged().collectLatest {
            LogUtil.d(TAG, "monitorCalendarChange start")
            val observer: ContentObserver = object : ContentObserver(
                Handler(Looper.getMainLooper())
            ) {
                // Any change under calendar events, including descendant URIs, is reported to the
                // page as "calendar_event_change".
                override fun onChange(selfChange: Boolean) {
                    super.onChange(selfChange)
                    LogUtil.d(TAG, "monitorCalendarChange changed")
                    val json = JSONObject()
                    json.put("action", "calendar_event_change")
                    sendMsgToWebView(json.toString())
                }
            }
            try {
                contentResolver.registerContentObserver(
                    CalendarContract.Events.CONTENT_URI,
                    true,
                    observer,
                )
                awaitCancellation()
            } catch (e: CancellationException) {
                LogUtil.d(TAG, "monitorCalendarChange end")
                // Unregistration happens only in this cancellation path, which is how the observer
                // leaves with the activity's scope.
                contentResolver.unregisterContentObserver(observer)
            }
        }
    }

    private fun onNetworkAccessDenied() {
        // Shown only before the page has rendered and only once; one button kills the process, and
        // the other finishes the activity and opens the app settings.
        if (!isWebStarted && !networkAccessDeniedShown) {
            networkAccessDeniedShown = true
            CustomDialog(this, CustomDialog.Style.ERROR)
                .setMessage(R.string.network_access_denied)
                .setNegativeButton(
                    R.string.disagree_exit
                ) { _, _ ->
                    Process.killProcess(Process.myPid())
                }
                .setPositiveButton(
                    R.string.ok
                ) { _, _ ->
                    finish()
                    IntentUtils.gotoAppSettings(this)
                }
                .show()
        }
    }

    /**
     * Shows a network diagnosis only for logged-out users whose failed request's last path segment
     * is user_signup, register_device or check-email. Reachability is checked on the IO
     * dispatcher.
     */
    private suspend fun showNetworkErrorIfNeededWhenLogin(uri: Uri?, errorMsg: String?) {
        val path = uri?.path ?: return
        if (UserInfoRepository.isLogin()) {
            return
        }
        val pathName = path.lastPathSegment
        if (pathName !in listOf("user_signup", "register_device", "check-email")) {
            return
        }
        if (networkErrorShown) {
            return
        }
        networkErrorShown = true
        val results = withContext(Dispatchers.IO) {
            NetworkReachableChecker.checkThirdPartyHostReachable("showNetworkNotConnectedIfNeeded")
        }
        // Each result becomes one line "name success error"; a null result list falls back to the
        // no-network string. The original error message is put first in the dialog.
        val msg = results?.joinToString("\n") { "${it.name} ${it.success} ${it.error}" }
            ?: getString(R.string.no_network)
        CustomDialog(this, CustomDialog.Style.ERROR).setMessage("$errorMsg\n$msg")
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }.setOnDismissListener {
                    networkErrorShown = false
                }.show()
    }

    companion object {
        const val EXTRA_KEY_QUICK_TYPE = "EXTRA_KEY_QUICK_TYPE"
        private const val TAG = "MainActivity"
        /**
         * Maximum gap in milliseconds between two back presses on the home page for the second to
         * exit.
         */
        private const val DOUBLE_CLICK_BACK_LIMIT = 2000L // 2s back is double click

        /**
         * Only this class can assign it; it holds the latest created activity until that one is
         * destroyed.
         */
        var instance: MainActivity? = null
            private set

    }
}
