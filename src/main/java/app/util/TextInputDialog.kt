package app.util

import android.app.Activity
import android.app.Dialog
import android.text.InputType
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.selvetor.atlas.R

object TextInputDialog {
    /**
     * Shows a dialog with one line of editable text. On save, onSave gets the trimmed text if it
     * differs from the given text; an empty text is passed on too, so a name can be cleared.
     * Cancel closes the dialog without a call. The shown dialog is returned.
     */
    fun show(activity: Activity, title: String, text: String?, onSave: (String) -> Unit): Dialog {
        val editText = EditText(activity)
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        editText.setSingleLine(true)
        editText.setText(text)
        editText.setSelectAllOnFocus(true)

        val padding = (20 * activity.resources.displayMetrics.density).toInt()
        val container = FrameLayout(activity)
        container.setPadding(padding, padding / 2, padding, 0)
        container.addView(editText, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))

        val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(container)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val newText = editText.text.toString().trim()
                    if (newText != (text ?: "")) {
                        onSave(newText)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editText.requestFocus()
        return dialog
    }
}
