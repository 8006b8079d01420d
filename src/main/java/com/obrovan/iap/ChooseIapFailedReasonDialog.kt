/*
 * Shows a dialog that cannot be cancelled, asking why an in-app purchase failed, and reports the
 * chosen reason to Tracker. show() inflates the layout, fills the radio buttons with shuffled
 * reason strings and displays the dialog. The check listener stores the selected index and shows a
 * free-text field only for the last reason. OK dismisses the dialog and reports the reason. show()
 * must run before OK, since reasons and contentView are lateinit and set only there.
 */
package com.obrovan.iap

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import com.obmenia.elisi.elisiwrapper.R
import com.obrovan.widget.CustomDialog
import com.track.Tracker

class ChooseIapFailedReasonDialog(val context: Context) {

    private val dialog = CustomDialog(context).apply {
        setTitle(R.string.app_upgrade_title)
        setPositiveButton(R.string.ok) { _, _ ->
            onChosen()
        }
        setNegativeButton(null, null)
        setCancelable(false)
    }

    private lateinit var reasons: List<String>

    fun show() {
        contentView =
            LayoutInflater.from(context).inflate(R.layout.dialog_choose_iap_failed_reason, null)
        setupContent(contentView)
        dialog.setContentView(contentView)
        dialog.setTitle(R.string.pls_choose_iap_failed_reason)
        dialog.show()
    }

    private fun setupContent(contentView: View) {
        val rg = contentView.findViewById<RadioGroup>(R.id.rg)
        // Shuffle all reasons except the last one, which always stays at the end
        reasons = context.resources.getStringArray(R.array.iap_failed_reasons)
            .toMutableList().apply {
                val t = this[this.size - 1]
                this.removeAt(this.size - 1)
                this.shuffle()
                add(t)
            }

        // Assumes every child is a RadioButton and there are no more children than reasons;
        // otherwise the cast or the index throws.
        for (i in 0 until rg.childCount) {
            val child = rg.getChildAt(i) as RadioButton
            child.text = reasons[i]
        }

        rg.setOnCheckedChangeListener { group, checkedId ->
            val index = group.indexOfChild(group.findViewById(checkedId))
            onCheckedChanged(index)
        }
    }

    private lateinit var contentView: View

    /**
     * Defaults to 0, so pressing OK with nothing checked reports the first shuffled reason.
     */
    private var checkIndex = 0
    private fun onCheckedChanged(index: Int) {
        checkIndex = index
        val etOther = contentView.findViewById<EditText>(R.id.et_other)
        // The last entry is the "other" option; with 5 reasons, only index 4 shows the text field.
        val visible = if (index == reasons.size - 1) View.VISIBLE else View.GONE
        etOther.visibility = visible
    }

    private fun onChosen() {
        dialog.dismiss()

        Tracker.newTrackEvent("iap_failed_reason")
            .put("reason", reasons[checkIndex])
            .also {
                // Only the last option adds the typed text, trimmed of surrounding whitespace.
                if (checkIndex == reasons.size - 1) {
                    val other = contentView.findViewById<EditText>(R.id.et_other)
                    it.put("other", other.text.trim())
                }
            }.report()
    }
}
