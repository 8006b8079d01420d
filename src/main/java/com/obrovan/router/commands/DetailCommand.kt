/*
 * Handles the "detail" route by wrapping the bundle's "payload" string in a new `ZenroDorMessage`.
 * It then passes that message to the client's click handler, as if the notification had been
 * tapped. It always returns true, even when the payload is missing.
 */
package com.obrovan.router.commands

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.obrovan.router.Command
import com.zenrodor.core.ZenroDorClient
import com.zenrodor.core.ZenroDorMessage

class DetailCommand : Command("detail", "") {
    override fun exec(context: Context, uri: Uri, bundle: Bundle): Boolean {
        val payload = bundle.getString("payload")
        ZenroDorClient.onNotificationMessageClicked(context, ZenroDorMessage().apply {
            this.payload = payload
        })
        return true
    }


}
