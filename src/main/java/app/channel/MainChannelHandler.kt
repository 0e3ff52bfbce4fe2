/*
 * Routes named calls from a bridge to the editor's activity and view model, and completes the
 * stored reply when an event arrives. onMethodCall checks every call except cancel_api against the
 * activity's busy flag and saves its MethodResult as activity.pendingResult. It then reads typed
 * values from a HashMap of arguments and decodes image bytes into bitmaps. Each branch that gets
 * all its inputs sets busy before handing off the work, either to a view model request with a
 * callback object or to a coroutine on Dispatchers.IO. onEvent answers pendingResult with true and
 * calls resetState, but only while busy is set, and cancel_api cancels the view model's calls and
 * resets both sides.
 */
package app.channel

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.viewModelScope
import arrays.mapToFloatArray
import bridge.CallHandler
import client.ContextClient
import com.bumptech.glide.AppModeId
import com.tapuniverse.aiphotoeditor.MainActivity
import com.tapuniverse.aiphotoeditor.model.GenerateData
import com.tapuniverse.aiphotoeditor.model.ReplaceImageData
import events.EventListener
import feedback.FeedbackDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import message.Message
import reply.MethodResult
import utils.getActualBounds
import utils.toMatrix
import utils.toRectF

/**
 * Holds nothing but the activity, so the request state this handler reads and writes (busy,
 * pendingResult, viewModel) lives on MainActivity and carries over from one call to the next.
 */
class MainChannelHandler(
    private val activity: MainActivity,
) : CallHandler, EventListener {
    /**
     * Completes the request that set busy by giving the stored result true and then resetting the
     * activity. Events that arrive while busy is false are dropped without touching pendingResult.
     */
    override fun onEvent(result: Any?) {
        if (!activity.busy) {
            return
        }
        // The reply is sent before resetState runs. The ?. lets a null pendingResult skip the
        // reply while resetState still runs.
        activity.pendingResult?.success(true)
        activity.resetState()
    }

    /**
     * Every branch follows the same order: cast args, read each required key with as? and ?:
     * return, decode the bitmaps, and only then set busy. So a call with a missing key, a value of
     * the wrong type, or bytes that BitmapFactory cannot decode returns with busy still false.
     */
    override fun onMethodCall(call: Message, result: MethodResult) {
        val args = call.arguments
        // The cast throws if method is null or is not a String.
        val method = call.method as String

        // While a request is running only cancellation is accepted.
        if (method != "cancel_api" && activity.busy) {
            // Returns without calling result and before pendingResult is overwritten, so the
            // running request keeps its stored reply.
            return
        }
        // Stored only for a call that gets past the busy check.
        activity.pendingResult = result

        // cancel_api also gets this far, so its own result replaces the pending one of the request
        // it cancels. A method name that matches no branch reaches the empty else with
        // pendingResult set and busy unchanged.
        when (method) {
            "showPopupFeedback" -> {
                // Throws if arguments is not a HashMap. Every branch below that reads arguments
                // makes the same cast.
                val arg = args as HashMap<*, *>
                // A missing or non-String EMAIL falls back to an empty string instead of
                // returning, unlike the ?: return reads in the other branches.
                val subject = (arg["EMAIL"] as? String).orEmpty()
                // busy is set before the dialog opens, so calls other than cancel_api are ignored
                // until it is cleared.
                activity.busy = true

                val feedbackCallback = FeedbackPopupCallback(activity, 3)
                // Falls back to the activity itself when applicationContext is null. The chosen
                // context is wrapped in a ContextClient and then in a Message, which the dialog
                // receives as mail.
                val context = activity.applicationContext ?: activity
                val mail = Message(ContextClient(context))
                val dialog = FeedbackDialog(
                    activity,
                    subject,
                    mail,
                    feedbackCallback
                )
                // The dialog is shown through the activity's supportFragmentManager and tagged
                // with its simple class name, FeedbackDialog.
                dialog.show(activity.supportFragmentManager, FeedbackDialog::class.simpleName)
            }

            "openAppSettings" -> {
                // There are no arguments to check here, so busy is set right away.
                activity.busy = true
                // Uri.fromParts builds a package: URI naming this app, which
                // ACTION_APPLICATION_DETAILS_SETTINGS uses to open the app's own details screen.
                val uri = Uri.fromParts("package", activity.packageName, null)
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = uri
                }
                activity.settingsLauncher.launch(intent)
            }

            "save_image" -> {
                // The cast in parentheses smart-casts args, which is why the next line can index
                // args directly without casting it again.
                val bytes = (args as HashMap<*, *>)["byteData"] as? ByteArray ?: return
                val format = args["format"] as? String ?: return
                // decodeByteArray returns null for bytes it cannot decode, which ends the call
                // before busy is set.
                val inputBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                activity.busy = true
                val viewModel = activity.viewModel
                // saveImage runs in the view model's scope on Dispatchers.IO, so onMethodCall
                // returns at once. No callback object is passed, unlike the token-carrying
                // branches.
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    viewModel.saveImage(activity, inputBitmap, format)
                }
            }

            "apply_crop" -> {
                val arg = args as HashMap<*, *>
                val bytes = arg["byteData"] as? ByteArray ?: return
                // Both rects arrive as strings and are parsed by toRectF rather than read as
                // separate Double edges.
                val rectCrop = arg["rectCrop"] as? String ?: return
                val rectDefault = arg["rectDefault"] as? String ?: return
                arg["scale"] as? Int ?: return

                val inputBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                val addingRect = rectCrop.toRectF()
                val defaultRect = rectDefault.toRectF()
                activity.busy = true
                val viewModel = activity.viewModel
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    // The parsed crop rect comes first, then the bitmap, then the default rect.
                    viewModel.prepareCropImage(addingRect, inputBitmap, defaultRect)
                }
            }

            "ai_erase" -> {
                val arg = args as HashMap<*, *>
                val bytes = arg["byteData"] as? ByteArray ?: return
                val token = arg["token"] as? String ?: return
                val appCheckToken = arg["appCheckToken"] as? String ?: return
                val byteDataMask = arg["byteDataMask"] as? ByteArray ?: return
                // Each edge must be a boxed Double: an Int value fails as? Double and returns.
                // Example: rectLeft 10.0, rectTop 20.0, rectRight 110.0 and rectBottom 220.0 give
                // a RectF that is 100 wide and 200 high.
                val rectLeft = arg["rectLeft"] as? Double ?: return
                val rectTop = arg["rectTop"] as? Double ?: return
                val rectRight = arg["rectRight"] as? Double ?: return
                val rectBottom = arg["rectBottom"] as? Double ?: return
                val inputBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                // The image and the mask must both decode, and either one failing returns before
                // busy is set.
                val maskBitmap =
                    BitmapFactory.decodeByteArray(byteDataMask, 0, byteDataMask.size) ?: return
                val addingRect =
                    RectF(rectLeft.toFloat(), rectTop.toFloat(), rectRight.toFloat(), rectBottom.toFloat())
                // The same ReplaceImageData instance goes to the request and to its callback, so
                // both see one mask, bitmap and rect.
                val data = ReplaceImageData(
                    mask = maskBitmap,
                    bitmap = inputBitmap,
                    addingRect = addingRect
                )
                activity.busy = true
                // The value from AppModeId.get travels with the request alongside token and
                // appCheckToken.
                val appModeId = AppModeId.get(activity)
                // The callback receives the same data and tokens as the request. expand uses the
                // same ImageRequestCallback type with 0 instead of 1 as its last argument.
                activity.viewModel
                    .erase(data, token, appModeId, appCheckToken, ImageRequestCallback(activity, data, token, appCheckToken, 1))
            }

            "remove_background" -> {
                val arg = args as HashMap<*, *>
                val bytes = arg["byteData"] as? ByteArray ?: return
                val token = arg["token"] as? String ?: return
                val appCheckToken = arg["appCheckToken"] as? String ?: return
                val inputBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                activity.busy = true
                val appModeId = AppModeId.get(activity)
                // Watch the argument order: here appCheckToken comes before token, while
                // getCorrectMaskForBitmap in segmentation takes token first. MaskRequestCallback
                // takes appCheckToken, then the bitmap, then token.
                activity.viewModel.removeImageBackground(
                    inputBitmap,
                    appModeId,
                    appCheckToken,
                    token,
                    MaskRequestCallback(activity, appCheckToken, inputBitmap, token, 1)
                )
            }

            "ai_art_filter" -> {
                val arg = args as HashMap<*, *>
                val bytes = arg["byteData"] as? ByteArray ?: return
                val token = arg["token"] as? String ?: return
                val appCheckToken = arg["appCheckToken"] as? String ?: return
                // strength is narrowed to Float for GenerateData, so a value such as 0.75 becomes
                // 0.75f and finer Double precision is rounded away.
                val strength = arg["strength"] as? Double ?: return
                val themeId = arg["themeId"] as? String ?: return
                val inputBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                val data = GenerateData(strength.toFloat(), themeId = themeId)
                activity.busy = true
                val appModeId = AppModeId.get(activity)
                // GenerateCallback gets the same data, bitmap and tokens, so it holds everything
                // the request was built from.
                activity.viewModel.generate(
                    data,
                    inputBitmap,
                    token,
                    appModeId,
                    appCheckToken,
                    GenerateCallback(activity, data, inputBitmap, token, appCheckToken)
                )
            }

            "generate_fill" -> {
                val arg = args as HashMap<*, *>
                val bytes = arg["byteData"] as? ByteArray ?: return
                val token = arg["token"] as? String ?: return
                val appCheckToken = arg["appCheckToken"] as? String ?: return
                val prompt = arg["prompt"] as? String ?: return
                val byteDataMask = arg["byteDataMask"] as? ByteArray ?: return
                val rectLeft = arg["rectLeft"] as? Double ?: return
                val rectTop = arg["rectTop"] as? Double ?: return
                val rectRight = arg["rectRight"] as? Double ?: return
                val rectBottom = arg["rectBottom"] as? Double ?: return
                val inputBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                val maskBitmap =
                    BitmapFactory.decodeByteArray(byteDataMask, 0, byteDataMask.size) ?: return
                val addingRect =
                    RectF(rectLeft.toFloat(), rectTop.toFloat(), rectRight.toFloat(), rectBottom.toFloat())
                val data = ReplaceImageData(
                    mask = maskBitmap,
                    bitmap = inputBitmap,
                    addingRect = addingRect
                )
                activity.busy = true
                val appModeId = AppModeId.get(activity)
                // The literal false is fixed for this branch. ImageReplaceCallback is shared with
                // background_ai, which passes 1 instead of 0 as its last argument.
                activity.viewModel.imageReplace(
                    data,
                    prompt,
                    token,
                    appModeId,
                    appCheckToken,
                    false,
                    ImageReplaceCallback(activity, data, prompt, token, appCheckToken, 0)
                )
            }

            "change_sky" -> {
                val arg = args as HashMap<*, *>
                val bytes = arg["byteData"] as? ByteArray ?: return
                val token = arg["token"] as? String ?: return
                val appCheckToken = arg["appCheckToken"] as? String ?: return
                val prompt = arg["prompt"] as? String ?: return
                val byteDataMask = arg["byteDataMask"] as? ByteArray ?: return
                val inputBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                val maskBitmap =
                    BitmapFactory.decodeByteArray(byteDataMask, 0, byteDataMask.size) ?: return
                // Unlike ai_erase and generate_fill, this rect comes from the mask bitmap through
                // getActualBounds and not from argument edges.
                val addingRect = maskBitmap.getActualBounds()
                val data = ReplaceImageData(
                    mask = maskBitmap,
                    bitmap = inputBitmap,
                    addingRect = addingRect,
                )
                activity.busy = true
                // The work goes to the activity's replaceImage instead of the view model, and no
                // appModeId or callback is passed from here.
                activity.replaceImage(data, prompt, token, appCheckToken)
            }

            "expand" -> {
                val arg = args as HashMap<*, *>
                val bytes = arg["byteData"] as? ByteArray ?: return
                val token = arg["token"] as? String ?: return
                val appCheckToken = arg["appCheckToken"] as? String ?: return
                // Two rects are read under separate keys: the ...Expand values build
                // backgroundRect and the ...Default values build defaultRect. The keys, including
                // rectLefExpand, must match the sender's spelling exactly or the call returns.
                val rectLeft = arg["rectLefExpand"] as? Double ?: return
                val rectTop = arg["rectTopExpand"] as? Double ?: return
                val rectRight = arg["rectRightExpand"] as? Double ?: return
                val rectBottom = arg["rectBottomExpand"] as? Double ?: return
                val defaultLeft = arg["rectLeftDefault"] as? Double ?: return
                val defaultTop = arg["rectTopDefault"] as? Double ?: return
                val defaultRight = arg["rectRightDefault"] as? Double ?: return
                val defaultBottom = arg["rectBottomDefault"] as? Double ?: return
                val inputBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                val backgroundRect =
                    RectF(rectLeft.toFloat(), rectTop.toFloat(), rectRight.toFloat(), rectBottom.toFloat())
                val defaultRect =
                    RectF(defaultLeft.toFloat(), defaultTop.toFloat(), defaultRight.toFloat(), defaultBottom.toFloat())
                // No mask is read here, so ReplaceImageData carries only the bitmap and the two
                // rects.
                val data = ReplaceImageData(
                    bitmap = inputBitmap,
                    backgroundRect = backgroundRect,
                    defaultRect = defaultRect,
                )
                activity.busy = true
                val appModeId = AppModeId.get(activity)
                activity.viewModel
                    .expandImage(data, token, appModeId, appCheckToken, ImageRequestCallback(activity, data, token, appCheckToken, 0))
            }

            "cancel_api" -> {
                // This branch runs even while busy is set and is the only named branch that never
                // sets busy itself.
                val viewModel = activity.viewModel
                // isCancelled is raised before either call is cancelled, and each cancel is
                // skipped when that call is null.
                viewModel.isCancelled = true
                viewModel.requestCall?.cancel()
                viewModel.pendingCall?.cancel()
                // The view model is reset before the activity's state.
                viewModel.reset()
                activity.resetState()
            }

            "segmentation" -> {
                val arg = args as HashMap<*, *>
                val bytes = arg["byteData"] as? ByteArray ?: return
                val token = arg["token"] as? String ?: return
                val appCheckToken = arg["appCheckToken"] as? String ?: return
                val inputBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                activity.busy = true
                val appModeId = AppModeId.get(activity)
                // The same MaskRequestCallback type as remove_background, with 0 instead of 1 as
                // its last argument.
                activity.viewModel.getCorrectMaskForBitmap(
                    inputBitmap,
                    appModeId,
                    token,
                    appCheckToken,
                    MaskRequestCallback(activity, appCheckToken, inputBitmap, token, 0)
                )
            }

            "seperate_object" -> {
                val arg = args as HashMap<*, *>
                val bytes = arg["byteData"] as? ByteArray ?: return
                val token = arg["token"] as? String ?: return
                val appCheckToken = arg["appCheckToken"] as? String ?: return
                // scaleMatrix arrives as a single Double and is narrowed to Float, and that value
                // is given both to separateObject and to SeparateObjectCallback.
                val scaleMatrix = arg["scaleMatrix"] as? Double ?: return
                // The object rect is read from the rectLefObject, rectTopObject, rectRightObject
                // and rectBottomObject keys, as spelled.
                val rectLeft = arg["rectLefObject"] as? Double ?: return
                val rectTop = arg["rectTopObject"] as? Double ?: return
                val rectRight = arg["rectRightObject"] as? Double ?: return
                val rectBottom = arg["rectBottomObject"] as? Double ?: return
                val inputBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                val backgroundRect =
                    RectF(rectLeft.toFloat(), rectTop.toFloat(), rectRight.toFloat(), rectBottom.toFloat())
                activity.busy = true
                val appModeId = AppModeId.get(activity)
                activity.viewModel.separateObject(
                    inputBitmap,
                    backgroundRect,
                    scaleMatrix.toFloat(),
                    token,
                    appModeId,
                    appCheckToken,
                    SeparateObjectCallback(activity, inputBitmap, backgroundRect, scaleMatrix.toFloat(), token, appCheckToken)
                )
            }

            "background_ai" -> {
                val arg = args as HashMap<*, *>
                val bytes = arg["byteData"] as? ByteArray ?: return
                val byteDataMask = arg["byteDataMask"] as? ByteArray ?: return
                val token = arg["token"] as? String ?: return
                val appCheckToken = arg["appCheckToken"] as? String ?: return
                val prompt = arg["prompt"] as? String ?: return
                val inputBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                val maskBitmap =
                    BitmapFactory.decodeByteArray(byteDataMask, 0, byteDataMask.size) ?: return
                // No addingRect is given, unlike the ReplaceImageData built in ai_erase,
                // generate_fill and change_sky.
                val data = ReplaceImageData(
                    mask = maskBitmap,
                    bitmap = inputBitmap,
                )
                activity.busy = true
                val appModeId = AppModeId.get(activity)
                activity.viewModel
                    .replaceBackground(
                        data,
                        prompt,
                        token,
                        appModeId,
                        appCheckToken,
                        ImageReplaceCallback(activity, data, prompt, token, appCheckToken, 1)
                    )
            }

            "subject_segment" -> {
                val arg = args as HashMap<*, *>
                val bytes = arg["byteData"] as? ByteArray ?: return
                // Uses the same object rect keys as seperate_object but reads no token or
                // appCheckToken and passes no callback.
                val scaleMatrix = arg["scaleMatrix"] as? Double ?: return
                val rectLeft = arg["rectLefObject"] as? Double ?: return
                val rectTop = arg["rectTopObject"] as? Double ?: return
                val rectRight = arg["rectRightObject"] as? Double ?: return
                val rectBottom = arg["rectBottomObject"] as? Double ?: return
                val inputBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                val backgroundRect =
                    RectF(rectLeft.toFloat(), rectTop.toFloat(), rectRight.toFloat(), rectBottom.toFloat())
                activity.busy = true
                val viewModel = activity.viewModel
                // subjectSegmentation takes the rect first, then the bitmap and the Float scale,
                // and runs in a coroutine on Dispatchers.IO.
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    viewModel.subjectSegmentation(
                        backgroundRect,
                        inputBitmap,
                        scaleMatrix.toFloat(),
                    )
                }
            }


            "subject_segment_generate_fill" -> {
                val arg = args as HashMap<*, *>
                val bytes = arg["byteData"] as? ByteArray ?: return
                val rectLeft = arg["rectLefObject"] as? Double ?: return
                val rectTop = arg["rectTopObject"] as? Double ?: return
                val rectRight = arg["rectRightObject"] as? Double ?: return
                val rectBottom = arg["rectBottomObject"] as? Double ?: return
                // Reads no scale or tokens, only the image and its object rect.
                val inputBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                val backgroundRect =
                    RectF(
                        rectLeft.toFloat(),
                        rectTop.toFloat(),
                        rectRight.toFloat(),
                        rectBottom.toFloat()
                    )
                activity.busy = true
                val viewModel = activity.viewModel
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    // The bitmap comes before the rect here, the reverse of subjectSegmentation.
                    viewModel.moveSubjectImageLabeling(
                        inputBitmap,
                        backgroundRect
                    )
                }
            }

            "apply_move_object" -> {
                val arg = args as HashMap<*, *>
                val bytes = arg["byteData"] as? ByteArray ?: return
                val byteDataMask = arg["byteDataMask"] as? ByteArray ?: return
                val rectDefault = arg["rectDefault"] as? String ?: return
                // matrixObject must arrive as a DoubleArray. mapToFloatArray narrows it element by
                // element before toMatrix converts it.
                val matrixObject = arg["matrixObject"] as? DoubleArray ?: return
                val inputBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                val maskBitmap =
                    BitmapFactory.decodeByteArray(byteDataMask, 0, byteDataMask.size) ?: return
                // The converted matrix is passed to moveObject together with the mask, the image
                // and the parsed default rect.
                val matrixValue = matrixObject.mapToFloatArray().toMatrix()
                val defaultRect = rectDefault.toRectF()
                activity.busy = true
                val viewModel = activity.viewModel
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    viewModel.moveObject(
                        maskBitmap,
                        inputBitmap,
                        matrixValue,
                        defaultRect
                    )
                }
            }

            "apply_image_background" -> {
                val arg = args as HashMap<*, *>
                val bytes = arg["byteData"] as? ByteArray ?: return
                val byteDataMask = arg["byteDataMask"] as? ByteArray ?: return
                // All three rects arrive as strings parsed by toRectF, but only backgroundRect and
                // defaultRect are passed on.
                val rectBackground = arg["rectBackground"] as? String ?: return
                val rectSubject = arg["rectSubject"] as? String ?: return
                val rectDefault = arg["rectDefault"] as? String ?: return
                val matrixObject = arg["matrixObject"] as? DoubleArray ?: return
                val inputBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                val maskBitmap =
                    BitmapFactory.decodeByteArray(byteDataMask, 0, byteDataMask.size) ?: return
                // Built the same way as in apply_move_object, from a DoubleArray narrowed to
                // floats.
                val matrixValue = matrixObject.mapToFloatArray().toMatrix()
                val backgroundRect = rectBackground.toRectF()
                rectSubject.toRectF()
                val defaultRect = rectDefault.toRectF()
                activity.busy = true
                val viewModel = activity.viewModel
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    // The argument order matches moveObject, with backgroundRect added as the last
                    // argument.
                    viewModel.applyBackground(
                        maskBitmap,
                        inputBitmap,
                        matrixValue,
                        defaultRect,
                        backgroundRect
                    )
                }
            }

            "apply_change_sky" -> {
                val arg = args as HashMap<*, *>
                // imageMaskOriginal becomes the input bitmap and imageSky the replacement, and
                // both must decode before busy is set.
                val bytes = arg["imageMaskOriginal"] as? ByteArray ?: return
                val skyBytes = arg["imageSky"] as? ByteArray ?: return
                val input = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
                val replace = BitmapFactory.decodeByteArray(skyBytes, 0, skyBytes.size) ?: return
                activity.busy = true
                val viewModel = activity.viewModel
                viewModel.viewModelScope.launch(Dispatchers.IO) {
                    // combineEditedImage receives the decoded input first and the sky bitmap
                    // second, on Dispatchers.IO.
                    viewModel.combineEditedImage(input, replace)
                }
            }

            else -> {}
        }
    }
}
