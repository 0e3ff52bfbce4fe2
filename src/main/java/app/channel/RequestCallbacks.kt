package app.channel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.RectF
import com.bumptech.glide.AppModeId
import com.tapuniverse.aiphotoeditor.MainActivity
import com.tapuniverse.aiphotoeditor.model.GenerateData
import com.tapuniverse.aiphotoeditor.model.ReplaceImageData
import events.Event
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import utils.*
import java.io.IOException
import kotlin.math.roundToInt

/** Follows a remote request: the server answers a job id, whose result is fetched, [finish]ed and posted. */
abstract class ResultCallback(
    protected val activity: MainActivity,
    private val token: String,
    private val appCheckToken: String,
) : Callback {
    abstract fun finish(result: Bitmap): Any

    override fun onFailure(call: Call, e: IOException) = post(call, Event(error = e.message ?: e.toString()))

    override fun onResponse(call: Call, response: Response) {
        val body = response.use { if (it.isSuccessful) it.body!!.bytes() else null }
            ?: return post(call, Event(error = "HTTP ${response.code}"))
        if (call.request().method == "POST") {
            val appModeId = AppModeId.get(activity)
            return activity.viewModel.fetchResult(String(body).trim(), token, appModeId, appCheckToken).enqueue(this)
        }
        val result = BitmapFactory.decodeByteArray(body, 0, body.size) ?: return post(call, Event(error = "Not an image"))
        post(call, Event(data = finish(result)))
    }

    /** [part] drawn back into the data's image at its addingRect. */
    protected fun ReplaceImageData.drawnBack(part: Bitmap) = bitmap.drawn(part, RectF(bitmap.area(addingRect!!)))

    private fun post(call: Call, event: Event) {
        if (!call.isCanceled()) activity.viewModel.post(event)
    }
}

/** erase (type 1: drawn back at addingRect) and expand (type 0: as it comes). */
class ImageRequestCallback(
    activity: MainActivity, private val data: ReplaceImageData, token: String, appCheckToken: String, private val type: Int,
) : ResultCallback(activity, token, appCheckToken) {
    override fun finish(result: Bitmap): Any =
        (if (type == 1) data.drawnBack(result) else result).toPng()
}

/** segmentation (type 0: the mask) and remove_background (type 1: the image where the mask is). */
class MaskRequestCallback(
    activity: MainActivity, appCheckToken: String, private val inputBitmap: Bitmap, token: String, private val type: Int,
) : ResultCallback(activity, token, appCheckToken) {
    override fun finish(result: Bitmap): Any = (if (type == 1) inputBitmap.keepWhere(result) else result).toPng()
}

/** ai_art_filter: the styled image drawn over the input at the strength. */
class GenerateCallback(
    activity: MainActivity, private val data: GenerateData, private val inputBitmap: Bitmap, token: String, appCheckToken: String,
) : ResultCallback(activity, token, appCheckToken) {
    override fun finish(result: Bitmap): Any =
        inputBitmap.drawn(result, paint = Paint().apply { alpha = (data.strength * 255).roundToInt() }).toPng()
}

/** generate_fill and change_sky (type 0: drawn back at addingRect), background_ai (type 1: the subject drawn over it). */
class ImageReplaceCallback(
    activity: MainActivity, private val data: ReplaceImageData, prompt: String, token: String, appCheckToken: String,
    private val type: Int,
) : ResultCallback(activity, token, appCheckToken) {
    override fun finish(result: Bitmap): Any = when (type) {
        1 -> result.drawn(data.bitmap.keepWhere(data.mask!!))
        else -> data.drawnBack(result)
    }.toPng()
}

/** seperate_object: [cut-out, mask], the mask found in the rect laid on the whole image. */
class SeparateObjectCallback(
    activity: MainActivity, private val inputBitmap: Bitmap, private val rect: RectF, private val scale: Float,
    token: String, appCheckToken: String,
) : ResultCallback(activity, token, appCheckToken) {
    override fun finish(result: Bitmap): Any {
        val mask = blank(inputBitmap.width, inputBitmap.height).drawn(result, RectF(inputBitmap.area(rect / scale)))
        return listOf(inputBitmap.keepWhere(mask).toPng(), mask.toPng())
    }
}
