/*
 * Shows a text field with Send and Cancel buttons. When Send is pressed and the trimmed text is
 * long enough, it mails the text through mail. Every dismissal then calls callback.onClosed with
 * whether the mail went out. sent is set before dismiss so that onDismiss sees it; Cancel or any
 * other way of closing leaves it false.
 */
package feedback

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.channel.FeedbackPopupCallback
import com.tapuniverse.aiphotoeditor.R
import message.Message

/** Asks for feedback and sends it, with [subject], through [mail]; a text under the callback's minimum is refused. */
class FeedbackDialog(
    private val activity: FragmentActivity,
    private val subject: String,
    private val mail: Message,
    private val callback: FeedbackPopupCallback,
) : DialogFragment() {
    private var sent = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The standard edit id lets callers find the field from the dialog, as the tests do.
        val field = EditText(activity).apply { id = android.R.id.edit }
        val dialog = AlertDialog.Builder(activity)
            .setView(field)
            .setPositiveButton(R.string.feedback_send, null)
            .setNegativeButton(R.string.feedback_cancel, null)
            .create()
        // Set once shown, so that Send can keep the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val text = field.text.toString().trim()
                // Length is counted after trimming, so surrounding spaces do not count toward
                // minLength; a refusal only sets the field's error and leaves the dialog open.
                if (text.length < callback.minLength) {
                    field.error = getString(R.string.feedback_too_short, callback.minLength)
                } else {
                    mail.send(subject, text)
                    sent = true
                    dismiss()
                }
            }
        }
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callback.onClosed(sent)
    }
}
