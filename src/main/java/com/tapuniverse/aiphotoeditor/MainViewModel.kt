/*
 * Runs the editor's image jobs and reports each one as a single Event on events. Local jobs run
 * inside finish, which catches any throwable and posts either the result or its message. Remote
 * jobs go through request, which posts a form to api plus the op name; the Callback, such as
 * ResultCallback, then fetches the job id through fetchResult and ends through post. requestCall
 * and pendingCall hold the two calls of the running remote job, and isCancelled gates post.
 */
package com.tapuniverse.aiphotoeditor

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.graphics.*
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.tapuniverse.aiphotoeditor.model.GenerateData
import com.tapuniverse.aiphotoeditor.model.ReplaceImageData
import events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.*
import okhttp3.Headers.Companion.headersOf
import utils.*

/** Does the image jobs, on the calling (IO) thread or on the AI server; each ends in one Event. */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    // Set with value on the main thread and with postValue elsewhere; MainActivity observes it.
    val events = MutableLiveData<Event>()

    // Volatile because request clears it on the calling thread while post's block reads it on the
    // main thread.
    @Volatile
    var isCancelled = false

    var requestCall: Call? = null
    var pendingCall: Call? = null

    private val client = OkHttpClient()
    private val api = application.getString(R.string.api_url)

    fun reset() {
        requestCall = null
        pendingCall = null
    }

    // runCatching turns any throwable from work into Event(error), using its message or, when that
    // is null, its toString; postValue lets this run off the main thread.
    private fun finish(work: () -> Any) =
        events.postValue(runCatching(work).fold({ Event(data = it) }, { Event(error = it.message ?: it.toString()) }))

    /** Posts on the main thread, where cancel_api runs, unless the request was cancelled by then. */
    fun post(event: Event) {
        // The cancel check runs when the block executes on the main thread, not when post is
        // called.
        viewModelScope.launch(Dispatchers.Main) { if (!isCancelled) events.value = event }
    }

    fun saveImage(context: Context, bitmap: Bitmap, format: String) = finish {
        // Only png and webp are kept as given; any other format, jpg included, becomes jpeg, which
        // also names the MIME type and, uppercased, the CompressFormat.
        val type = if (format == "png" || format == "webp") format else "jpeg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "image_${System.currentTimeMillis()}.$type")
            put(MediaStore.Images.Media.MIME_TYPE, "image/$type")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val resolver = context.contentResolver
        // A null uri or stream throws here, which finish turns into an error event.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        resolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.valueOf(type.uppercase()), 100, it) }
        uri.toString()
    }

    fun prepareCropImage(addingRect: RectF, bitmap: Bitmap, defaultRect: RectF) = finish {
        // defaultRect is where the whole image lies on screen; for example, an image at -10..70
        // with 40 pixels gives scale 0.5, so a crop from x 10 to 90 becomes pixels 10..50, clipped
        // to 10..40.
        bitmap.cut(bitmap.area(defaultRect.displayToPixels(bitmap.width).mapped(addingRect))).toPng()
    }

    // Dividing by scale moves rect into pixels; the mask is transparent outside that area, so
    // keepWhere clears everything there.
    fun subjectSegmentation(rect: RectF, bitmap: Bitmap, scale: Float) = finish {
        bitmap.keepWhere(bitmap.subjectMask(bitmap.area(rect / scale))).toPng()
    }

    fun moveSubjectImageLabeling(bitmap: Bitmap, rect: RectF) = finish {
        bitmap.subjectMask(bitmap.area(rect)).toPng()
    }

    // The display-space matrix is turned into one that acts on pixels before mask is drawn over
    // bitmap.
    fun moveObject(mask: Bitmap, bitmap: Bitmap, matrix: Matrix, defaultRect: RectF) = finish {
        bitmap.drawn(mask, matrix = matrix.inPixels(defaultRect.displayToPixels(bitmap.width))).toPng()
    }

    fun applyBackground(mask: Bitmap, bitmap: Bitmap, matrix: Matrix, defaultRect: RectF, backgroundRect: RectF) = finish {
        // The scale comes from mask's width, so the output has mask's size; bitmap is stretched
        // into backgroundRect in pixels, then the cut-out is drawn on top through matrix.
        val toPixels = defaultRect.displayToPixels(mask.width)
        blank(mask.width, mask.height).drawn(bitmap, toPixels.mapped(backgroundRect)).drawn(mask, matrix = matrix.inPixels(toPixels)).toPng()
    }

    fun combineEditedImage(input: Bitmap, replace: Bitmap) = finish {
        // replace is drawn first, so input lies on top and replace shows only where input is
        // transparent.
        blank(input.width, input.height).drawn(replace).drawn(input).toPng()
    }

    private fun request(op: String, token: String, appModeId: String, appCheckToken: String, callback: Callback, vararg fields: Pair<String, Any>) {
        // Each new request clears an earlier cancel, so a call made after cancel_api runs
        // normally.
        isCancelled = false
        val form = FormBody.Builder()
        // Bitmaps are sent as base64 PNG with no line breaks; every other value is sent as its
        // string form.
        for ((name, value) in fields) form.add(name, if (value is Bitmap) Base64.encodeToString(value.toPng(), Base64.NO_WRAP) else "$value")
        val request = Request.Builder().url(api + op).headers(headers(token, appModeId, appCheckToken)).post(form.build())
        // Only the first call, the POST, is kept here; fetchResult keeps the follow-up GET in
        // pendingCall.
        requestCall = client.newCall(request.build()).also { it.enqueue(callback) }
    }

    // Builds the GET for result/id but does not enqueue it; the caller does that. The call is
    // stored in pendingCall before it is returned.
    fun fetchResult(id: String, token: String, appModeId: String, appCheckToken: String): Call {
        val request = Request.Builder().url(api + "result/" + id).headers(headers(token, appModeId, appCheckToken))
        return client.newCall(request.build()).also { pendingCall = it }
    }

    private fun headers(token: String, appModeId: String, appCheckToken: String) =
        headersOf("Authorization", "Bearer $token", "X-App-Check", appCheckToken, "X-App-Mode", appModeId)

    /** The image and its mask, cut to addingRect. */
    private fun ReplaceImageData.cutToArea() = bitmap.area(addingRect!!).let { arrayOf("image" to bitmap.cut(it), "mask" to mask!!.cut(it)) }

    // Both image and mask are cut to addingRect, so both must be set; ImageRequestCallback type 1
    // draws the answer back at the same rect.
    fun erase(data: ReplaceImageData, token: String, appModeId: String, appCheckToken: String, callback: Callback) =
        request("erase", token, appModeId, appCheckToken, callback, *data.cutToArea())

    /** The canvas goes in the image's pixels. */
    fun expandImage(data: ReplaceImageData, token: String, appModeId: String, appCheckToken: String, callback: Callback) {
        // The pixel scale comes from the image width. backgroundRect is mapped and rounded, and
        // its left and top may be negative: for example, -20..80 by 0..120 on a default of 0..80
        // for 40 pixels gives left -10, top 0, width 50 and height 60.
        val canvas = Rect().also { data.defaultRect!!.displayToPixels(data.bitmap.width).mapped(data.backgroundRect!!).round(it) }
        request(
            "expand", token, appModeId, appCheckToken, callback, "image" to data.bitmap,
            "width" to canvas.width(), "height" to canvas.height(), "left" to canvas.left, "top" to canvas.top,
        )
    }

    fun removeImageBackground(bitmap: Bitmap, appModeId: String, appCheckToken: String, token: String, callback: Callback) =
        request("remove_background", token, appModeId, appCheckToken, callback, "image" to bitmap)

    fun getCorrectMaskForBitmap(bitmap: Bitmap, appModeId: String, token: String, appCheckToken: String, callback: Callback) =
        request("segmentation", token, appModeId, appCheckToken, callback, "image" to bitmap)

    fun generate(data: GenerateData, bitmap: Bitmap, token: String, appModeId: String, appCheckToken: String, callback: Callback) =
        request("generate", token, appModeId, appCheckToken, callback, "image" to bitmap, "themeId" to data.themeId)

    fun imageReplace(
        data: ReplaceImageData, prompt: String, token: String, appModeId: String, appCheckToken: String, sky: Boolean, callback: Callback,
    ) = request(if (sky) "change_sky" else "generate_fill", token, appModeId, appCheckToken, callback, *data.cutToArea(), "prompt" to prompt)

    fun replaceBackground(
        data: ReplaceImageData, prompt: String, token: String, appModeId: String, appCheckToken: String, callback: Callback,
    ) = request("background_ai", token, appModeId, appCheckToken, callback, "image" to data.bitmap, "mask" to data.mask!!, "prompt" to prompt)

    // Only the part under rect / scale is sent; SeparateObjectCallback lays the answer back over
    // the same area.
    fun separateObject(
        bitmap: Bitmap, rect: RectF, scale: Float, token: String, appModeId: String, appCheckToken: String, callback: Callback,
    ) = request("separate_object", token, appModeId, appCheckToken, callback, "image" to bitmap.cut(bitmap.area(rect / scale)))
}
