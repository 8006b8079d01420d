/*
 * Base class for screens. On create it applies the saved dark-mode setting, lays content out edge
 * to edge behind a transparent status bar, and picks status bar icon contrast from the same
 * isDarkMode check. It also reports onStart and onStop as lifecycle log events, and passes every
 * permission result on to the calendar and audio helpers.
 */
package com.obrovan.app

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import com.obmenia.audio.AudioRecordManager
import com.obmenia.calendarevent.CalendarEventUtil
import com.obmenia.logreport.LogEvent
import com.obrovan.model.DarkMode
import com.obrovan.utils.SettingsManager

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupDarkMode()
        // From here, content draws behind the system bars, so layouts must handle insets
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT

        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)
        // Dark icons are used when not in dark mode, so they stay readable on the transparent
        // status bar over light content.
        windowInsetsController.isAppearanceLightStatusBars = !isDarkMode()
        windowInsetsController.isAppearanceLightNavigationBars = false

        // navigation bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.navigationBarColor = 0x01FFFFFF
        } else {
            window.navigationBarColor = Color.BLACK
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q this stops the system adding a contrast scrim behind the navigation
            // bar.
            window.isNavigationBarContrastEnforced = false
        }
    }

    private fun setupDarkMode() {
        // A forced mode would hide later system theme changes from isDarkMode.
        if (SettingsManager.getDarkMode() == DarkMode.AUTO) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        } else if (isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    /**
     * DARK gives true; AUTO reads the night bits of the current resource configuration, for
     * example UI_MODE_NIGHT_YES gives true; any other setting gives false.
     */
    fun isDarkMode(): Boolean {
        if (SettingsManager.getDarkMode() == DarkMode.DARK) {
            return true
        } else if (SettingsManager.getDarkMode() == DarkMode.AUTO) {
            return when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> true
                else -> false
            }
        }
        return false
    }

    override fun onStart() {
        super.onStart()
        LogEvent("lifecycle").value("page", this.javaClass.simpleName).value("event", "onStart").report()
    }

    override fun onStop() {
        super.onStop()
        LogEvent("lifecycle").value("page", this.javaClass.simpleName).value("event", "onStop").report()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both helpers receive every result; this activity does not filter by request code itself.
        CalendarEventUtil.onRequestPermissionsResult(
            this,
            requestCode,
            permissions,
            grantResults,
        )
        AudioRecordManager.onRequestPermissionsResult(
            this,
            requestCode,
            permissions,
            grantResults,
        )
    }
}
