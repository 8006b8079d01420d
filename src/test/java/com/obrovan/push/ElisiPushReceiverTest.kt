/*
 * Checks that clicking a push notification reaches the web page. Each test starts MainActivity and
 * reports the page as rendered. It then passes a ZenroDorMessage to ZenroDorClient's click handler
 * and hands the activity intent that the click started to the running activity. Finally it reads
 * the data of the last received_notification message the app sent to the page, checking its title
 * and its userInfo.
 */
package com.obrovan.push

import androidx.test.platform.app.InstrumentationRegistry
import com.obrovan.AppTest
import com.obrovan.MainActivity
import com.zenrodor.core.ZenroDorClient
import com.zenrodor.core.ZenroDorMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ElisiPushReceiverTest {

    /** Clicks the message, delivers the started intent to the running MainActivity, returns the page's message. */
    private fun click(main: MainActivity, message: ZenroDorMessage): JSONObject {
        val app = RuntimeEnvironment.getApplication()
        ZenroDorClient.onNotificationMessageClicked(app, message)
        // nextStartedActivity takes the intent that the click recorded on the shadow application,
        // so it is read once per click.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // MainActivity is singleTask, so the running instance gets the intent through onNewIntent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent)
        // The reply is polled for rather than read at once; lastSent may still hold an earlier
        // message until then.
        AppTest.waitFor { AppTest.lastSent(main)?.optString("action") == "received_notification" }
        return AppTest.lastSent(main)!!.getJSONObject("data")
    }

    private fun startedMain(): MainActivity {
        val main = AppTest.startMain()
        // The page reports itself as rendered before any click, as a real page would after
        // loading.
        AppTest.send(main, """{"action":"web_rendered"}""")
        return main
    }

    @Test
    fun clickedMessageIsSentToThePage() {
        val data = click(startedMain(), ZenroDorMessage("Standup", """{"task":"42"}"""))
        assertEquals("Standup", data.getString("title"))
        // A JSON payload arrives in the page as a parsed object, so its fields can be read
        // directly.
        assertEquals("42", data.getJSONObject("userInfo").getString("task"))
    }

    @Test
    fun payloadThatIsNotJsonIsSentAsText() {
        val data = click(startedMain(), ZenroDorMessage("Standup", "plain"))
        // When the payload cannot be parsed, userInfo is the raw string instead of an object.
        assertEquals("plain", data.getString("userInfo"))
    }
}
