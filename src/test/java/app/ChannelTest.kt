/*
 * Checks the channel's protocol through JobTest's lists of replies and events. openAppSettings
 * opens this app's details screen and finishes when it comes back. A call made while busy is
 * dropped. A remote request made without the server started ends in an error. Feedback is either
 * mailed or refused by its length.
 */
package app

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.widget.EditText
import events.Event
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChannelTest : JobTest() {
    @Test
    fun openAppSettingsOpensThisAppsDetailsAndComingBackFinishes() {
        call("openAppSettings")
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.tapuniverse.aiphotoeditor", started.action to started.dataString)
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
        idle()
        // One true reply and busy cleared: the empty Event from settingsLauncher finishes the
        // request.
        assertEquals(listOf(true, false), replies + activity.busy)
    }

    @Test
    fun oneRequestAtATime() {
        val crop = arrayOf("byteData" to png(4, 4, -1), "rectCrop" to "0,0,2,2", "rectDefault" to "0,0,4,4")
        call("openAppSettings")
        val running = activity.pendingResult
        // openAppSettings is still pending, so this call finds the activity busy.
        call("apply_crop", *crop, "scale" to 1)
        assertNull("a call while busy is dropped", awaitEvent(300))
        assertSame("the running call keeps its reply", running, activity.pendingResult)

        activity.resetState()
        call("apply_crop", *crop, "scale" to 1.0)
        // A Double scale and a missing scale are the malformed calls here; neither gives an event
        // or a reply, and neither leaves busy set.
        call("apply_crop", *crop)
        assertNull("a malformed call leaves the activity free, with no reply", awaitEvent(300))
        assertEquals(listOf<Any?>(false), replies + activity.busy)

        // With nothing pending, the channel sends no reply for this event.
        activity.viewModel.events.value = Event()
        assertEquals("an event while nothing runs is ignored", listOf<Any?>(), replies)
    }

    @Test
    fun aRequestToAnAbsentServerEndsInAnError() {
        assertNotNull(run("segmentation", "byteData" to png(4, 4, -1), "token" to "t", "appCheckToken" to "c").error)
    }

    @Test
    fun feedbackIsMailedAndFinishesTheRequest() {
        feedback("Works well", "EMAIL" to "About the editor")
        val mail = shadowOf(activity.application).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:", "About the editor", "Works well"),
            listOf(mail.action, mail.dataString, mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_TEXT)))
        assertTrue(mail.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The event carries true, the request replies true, and busy is cleared.
        assertEquals(listOf(true, true, false), listOf(events.single().data) + replies + activity.busy)
    }

    @Test
    fun tooShortFeedbackIsRefusedOnTheField() {
        // Two characters fall under the minimum, so Send leaves the dialog open, nothing is mailed
        // and the request keeps running.
        val dialog = feedback("ab", "EMAIL" to "About the editor")
        assertNotNull(dialog.findViewById<EditText>(android.R.id.edit)!!.error)
        assertNull(shadowOf(activity.application).nextStartedActivity)
        assertTrue(dialog.isShowing && events.isEmpty() && activity.busy)
    }
}
