/*
 * Base for the Robolectric tests: builds a started MainActivity, records every delivered Event in
 * events and every reply in replies, and adds helpers to call channel methods, run the main
 * looper, wait for events, and build or read PNGs. Events arrive only when the main looper runs,
 * so awaitEvent keeps idling it while it waits. run clears both lists, makes one call and expects
 * exactly one true reply with busy cleared.
 */
package app

import android.app.AlertDialog
import android.graphics.*
import android.os.Looper
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.tapuniverse.aiphotoeditor.MainActivity
import events.Event
import events.EventListener
import message.Message
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import reply.MethodResult
import utils.blank
import utils.toPng

/** Drives MainActivity through its channel as the other side does. */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    /**
     * setup takes the activity through onCreate, so its event observer is already registered.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val events = mutableListOf<Event>()
    val replies = mutableListOf<Any?>()

    init {
        // Each event reaches this listener before the channel acts on it.
        activity.listeners += EventListener { events += it as Event }
    }

    fun call(method: String, vararg args: Pair<String, Any>) =
        activity.channel.onMethodCall(Message(method, hashMapOf(*args)), object : MethodResult {
            override fun success(result: Any?) {
                replies += result
            }
        })

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun awaitEvent(millis: Long = 10_000): Event? {
        val end = System.currentTimeMillis() + millis
        // Idles the looper every 5 ms for at most millis; it returns the last event, or null when
        // none has arrived by then.
        while (events.isEmpty() && System.currentTimeMillis() < end) idle().also { Thread.sleep(5) }
        return events.lastOrNull()
    }

    /** Runs a job to the event that finishes it, which must reply true and free the activity. */
    fun run(method: String, vararg args: Pair<String, Any>): Event {
        replies.clear()
        events.clear()
        call(method, *args)
        val event = awaitEvent()!!
        // replies plus busy in one list: exactly one reply, true, and busy false.
        assertEquals(listOf(true, false), replies + activity.busy)
        return event
    }

    /** Shows the feedback dialog, types [text] and presses Send, or Cancel when there is none. */
    fun feedback(text: String?, vararg args: Pair<String, Any>): AlertDialog {
        call("showPopupFeedback", *args)
        idle()
        // Expects exactly one fragment, the feedback dialog.
        val dialog = (activity.supportFragmentManager.fragments.single() as DialogFragment).dialog as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(text.orEmpty())
        // A null text presses Cancel; any other text presses Send.
        dialog.getButton(if (text == null) AlertDialog.BUTTON_NEGATIVE else AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return dialog
    }

    /** A PNG of [background] with each rect filled in its colour. */
    fun png(width: Int, height: Int, background: Int, vararg rects: Pair<Rect, Int>): ByteArray {
        val bitmap = blank(width, height).apply { eraseColor(background) }
        rects.forEach { (rect, colour) -> Canvas(bitmap).drawRect(rect, Paint().apply { color = colour }) }
        return bitmap.toPng()
    }

    /**
     * Decodes the event's data as a PNG; a cast error is thrown when it is not a ByteArray.
     */
    fun job(method: String, vararg args: Pair<String, Any>) = image(run(method, *args).data)

    fun image(data: Any?): Bitmap = BitmapFactory.decodeByteArray(data as ByteArray, 0, data.size)

    /**
     * Pixels are compared as ARGB ints, so a transparent pixel is 0.
     */
    fun Bitmap.assertPixels(vararg expected: Pair<Pair<Int, Int>, Int>) = expected.forEach { (at, colour) ->
        assertEquals("pixel $at", colour, getPixel(at.first, at.second))
    }

    companion object {
        /**
         * A red square at 10..20, shared by the photo and by the cut-out mask.
         */
        val square = Rect(10, 10, 20, 20) to Color.RED
    }
}
