package app.channel

import com.tapuniverse.aiphotoeditor.MainActivity
import events.Event

/** Finishes a showPopupFeedback request however its dialog closes, saying whether feedback was sent. */
class FeedbackPopupCallback(private val activity: MainActivity, val minLength: Int) {
    fun onClosed(sent: Boolean) {
        activity.viewModel.events.value = Event(data = sent)
    }
}
