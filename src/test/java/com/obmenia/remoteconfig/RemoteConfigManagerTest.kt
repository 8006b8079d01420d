package com.obmenia.remoteconfig

import com.obmenia.http.Backend
import com.obrovan.AppTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RemoteConfigManagerTest {

    @get:Rule
    val backend = Backend()

    @Test
    fun mainScreenFetchesTheConfig() {
        // A random value cannot have been left by another test, so a match proves this fetch
        // happened.
        val greeting = UUID.randomUUID().toString()
        val server = backend.start(config = mapOf("greeting" to greeting, "flag" to "TRUE", "other" to "yes"))
        Backend.pointApp(server)
        AppTest.startMain()
        AppTest.waitFor { RemoteConfigManager.getString("greeting") == greeting }
        assertTrue(RemoteConfigManager.getBoolean("flag"))
        // "yes" reads as false even with true as the default, while "TRUE" above reads as true.
        assertFalse(RemoteConfigManager.getBoolean("other", true))
    }
}
