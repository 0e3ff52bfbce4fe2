package client

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Starts the feedback mail from a context. */
class ContextClient(private val context: Context) {
    fun send(subject: String, text: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
            // The context may be the application's, which has no task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
