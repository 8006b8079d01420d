/*
 * First screen: it shows the user agreement dialog if needed, and when the callback fires it
 * finishes app setup, opens MainActivity and closes itself.
 */
package com.obrovan

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obrovan.widget.NewUserAgreementDialog

class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NewUserAgreementDialog.showIfNeeded(this) {
            gotoMainActivity()
        }
    }

    private fun gotoMainActivity() {
        // init application before launch the main activity
        initApplication()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun initApplication() {
        (application as MainApplication).initApplication()
    }
}
