/*
 * Holds the state that channel calls share: busy and pendingResult mark a running request, and the
 * view model runs the jobs. Every Event set on viewModel.events goes first to each registered
 * listener and then to channel. The observer is registered in onCreate, so events arrive on the
 * main thread and only while the activity is started.
 */
package com.tapuniverse.aiphotoeditor

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import app.channel.ImageReplaceCallback
import app.channel.MainChannelHandler
import com.bumptech.glide.AppModeId
import com.tapuniverse.aiphotoeditor.model.ReplaceImageData
import events.Event
import events.EventListener
import reply.MethodResult

/** Hosts the editor: the other side calls [channel]; each Event goes to its [listeners], then to the channel. */
class MainActivity : FragmentActivity() {
    /**
     * resetState clears both; ChannelTest shows busy false again once a request's event has been
     * delivered.
     */
    var busy = false
    var pendingResult: MethodResult? = null
    val viewModel: MainViewModel by viewModels()
    val channel = MainChannelHandler(this)
    val listeners = mutableListOf<EventListener>()

    /** Coming back from the settings screen finishes openAppSettings. */
    val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // An empty Event, with no data and no error, finishes the openAppSettings request, so the
        // result code is never looked at.
        viewModel.events.value = Event()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Listeners run before channel, so each listener sees an event before the channel acts on
        // it.
        viewModel.events.observe(this) { event ->
            listeners.forEach { it.onEvent(event) }
            channel.onEvent(event)
        }
    }

    fun resetState() {
        busy = false
        pendingResult = null
    }

    /**
     * Always asks for the sky variant (sky is true, so op change_sky) and finishes with type 0,
     * drawing the answer back at addingRect; data therefore needs mask and addingRect set.
     */
    fun replaceImage(data: ReplaceImageData, prompt: String, token: String, appCheckToken: String) {
        val appModeId = AppModeId.get(this)
        viewModel.imageReplace(
            data, prompt, token, appModeId, appCheckToken, true,
            ImageReplaceCallback(this, data, prompt, token, appCheckToken, 0)
        )
    }
}
