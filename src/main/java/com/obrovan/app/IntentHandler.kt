/*
 * Turns intents sent to MainActivity into web view messages or native UI. handleIntent does
 * nothing until the web content has started, then picks one route by which extra is present, in
 * this order: push message, shared text, deep link query. Push and deep-link extras are removed
 * once read, and shares are deduplicated through an id kept in preferences. Shared text opens a
 * native panel, and its save button posts an add_todo message to the web view.
 */
package com.obrovan.app

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.obmenia.elisi.elisiwrapper.R
import com.obmenia.utils.JsonUtil
import com.obmenia.utils.PreferenceUtil
import com.obmenia.utils.ToastHelper
import com.obmenia.utils.log.LogUtil
import com.obrovan.MainActivity
import com.obrovan.model.ShareInfo
import com.obrovan.uprade.WebVersionManager
import com.obrovan.utils.toJSONObjectOrNull
import com.zenrodor.core.ZenroDorMessage
import com.track.Tracker
import org.json.JSONObject
import java.util.HashMap
import java.util.UUID

class IntentHandler(private val mainActivity: MainActivity) {

    fun onNewIntent(intent: Intent?) {
        handleIntent(intent)
    }

    fun handleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        // Intents that arrive before the web content has started are dropped, not queued.
        if (!mainActivity.isWebStarted) {
            return
        }
        // The order matters: an intent with both a push payload and EXTRA_TEXT is handled only as
        // a push.
        if (intent.hasExtra(EXTRA_KEY_PUSH_MESSAGE)) {
            handlePushMessage(intent)
        } else if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            handleShare(intent)
        } else if (intent.hasExtra("elisiapp_query")) {
            handleDeepLink(intent)
        }
    }

    private fun handleShare(intent: Intent) {
        // Under the new web strategy, shared text is ignored here.
        if (WebVersionManager.isNewStrategy) {
            return
        }
        val handledShareId =
            PreferenceUtil.open(mainActivity).getString("handledShareId", null)
        // Share senders set no "shareId", so the first handling gives the intent one; handling the
        // same intent again (e.g. after a reload) then finds it stored and is ignored.
        val shareId = intent.getStringExtra("shareId")
            ?: UUID.randomUUID().toString().also { intent.putExtra("shareId", it) }
        // TextUtils.equals treats two nulls as equal, but shareId is never null here.
        if (TextUtils.equals(handledShareId, shareId)) {
            return
        }
        // The id is stored before the panel shows, so closing the panel without saving still marks
        // the share as handled.
        PreferenceUtil.open(mainActivity).putString("handledShareId", shareId)

        val shareInfo = ShareInfo()
        shareInfo.subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
        shareInfo.text = intent.getStringExtra(Intent.EXTRA_TEXT)
        Tracker.newTrackEvent("thirdparty_share_start").report()

        // Fills in and shows the share panel; the user can edit both fields before saving.
        val view = mainActivity.findViewById<View>(R.id.view_share)
        view.visibility = View.VISIBLE

        val titleView = view.findViewById<TextView>(R.id.et_title)
        titleView.text = shareInfo.subject
        val descView = view.findViewById<TextView>(R.id.et_desc)
        descView.text = shareInfo.text
        view.findViewById<View>(R.id.iv_close).setOnClickListener {
            Tracker.newTrackEvent("thirdparty_share_close").report()
            view.visibility = View.GONE
        }
        view.findViewById<View>(R.id.btn_done).setOnClickListener { onClickSaveShared() }
    }

    private fun onClickSaveShared() {
        val view = mainActivity.findViewById<View>(R.id.view_share)
        val titleView = view.findViewById<TextView>(R.id.et_title)
        val descView = view.findViewById<TextView>(R.id.et_desc)
        val title = titleView.text.toString()
        val desc = descView.text.toString()

        // Saving needs at least one non-empty field; if both are empty, a toast shows and the
        // panel stays open.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(desc)) {
            ToastHelper.show("title or description must not be empty")
            return
        }

        view.visibility = View.GONE
        // The message has keys action and data, and data holds title and desc taken from the
        // edited fields.
        val map = HashMap<String, Any?>()
        map["action"] = "add_todo"
        val data = HashMap<String, String>()
        data["title"] = title
        data["desc"] = desc
        map["data"] = data

        // Raw JSON: ActionDispatcher.sendMsg escapes every message itself.
        val msg = JsonUtil.toJson(map)!!
        mainActivity.sendMsgToWebView(msg)
        Tracker.newTrackEvent("thirdparty_share_success").put("title", title).report()

    }

    private fun handleDeepLink(intent: Intent) {
        val link = intent.getStringExtra("elisiapp_query")
        intent.removeExtra("elisiapp_query")
        // A missing or empty query is ignored; the extra has already been removed either way.
        if (link == null || link.isEmpty()) {
            return
        }
        mainActivity.loadDeepLink(link)
    }

    private fun handlePushMessage(intent: Intent) {
        val elisiPushMessage = intent.getStringExtra(EXTRA_KEY_PUSH_MESSAGE)
        intent.removeExtra(EXTRA_KEY_PUSH_MESSAGE)
        val message = JsonUtil.fromJson(
            elisiPushMessage,
            ZenroDorMessage::class.java
        )
        LogUtil.d(TAG, "handlePushMessage message: $message")
        // A null parse result ends handling, after it was logged above.
        if (message == null) {
            return
        }
        val wrappedMessage = JSONObject()
        wrappedMessage.put("action", "received_notification")

        val messageData = JSONObject()
        // id carries the message title, the same value as title.
        messageData.put("id", message.title)
        messageData.put("title", message.title)
        messageData.put(
            "userInfo",
            message.payload.toJSONObjectOrNull() ?: message.payload
        )
        wrappedMessage.put("data", messageData)
        mainActivity.sendMsgToWebView(wrappedMessage.toString())
    }

    companion object {

        /**
         * Extra key the push side must use; its value is a JSON string that is parsed as a
         * ZenroDorMessage.
         */
        const val EXTRA_KEY_PUSH_MESSAGE: String = "elisPushMessage"

        private const val TAG = "IntentHandler"
    }
}
