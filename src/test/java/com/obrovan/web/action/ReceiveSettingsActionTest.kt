/*
 * Sends push_settings with a dark_mode_state and checks three things: the stored DarkMode, the
 * restart prompt, and the night mode that a newly built WebActivity applies.
 */
package com.obrovan.web.action

import androidx.appcompat.app.AppCompatDelegate
import com.obmenia.elisi.elisiwrapper.R
import com.obrovan.AppTest
import com.obrovan.model.DarkMode
import com.obrovan.utils.SettingsManager
import com.obrovan.widget.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** push_settings under a light system theme, where AUTO means light. */
@RunWith(RobolectricTestRunner::class)
class ReceiveSettingsActionTest {

    @Test
    fun darkModeIsStoredAppliedAndTheColourChangeAsksToRestart() {
        val main = AppTest.startMain()
        // State 1 is stored as DARK. Under a light system theme this changes the colours, so a
        // restart prompt appears.
        AppTest.send(main, """{"action":"push_settings","data":{"dark_mode_state":1}}""")
        assertEquals(DarkMode.DARK, SettingsManager.getDarkMode())
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(main.getString(R.string.app_restart_to_apply_new_settings), dialog.message)
        // The prompt cannot be dismissed by cancelling.
        assertFalse(dialog.isCancelable)

        // A WebActivity built after the change applies the stored mode as night mode yes.
        Robolectric.buildActivity(WebActivity::class.java).setup()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun sameEffectiveColourIsStoredWithoutPrompt() {
        val main = AppTest.startMain()
        // State -1 is stored as LIGHT. That matches the current appearance, so no dialog is shown.
        AppTest.send(main, """{"action":"push_settings","data":{"dark_mode_state":-1}}""")
        assertEquals(DarkMode.LIGHT, SettingsManager.getDarkMode())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun autoFollowsASystemThemeChangeAfterTheFirstScreen() {
        AppTest.startMain()
        // Switching the configuration to night after the first screen makes a newly built
        // WebActivity report dark mode.
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(Robolectric.buildActivity(WebActivity::class.java).setup().get().isDarkMode())
    }
}
