/*
 * Runs each image job end to end through the channel and checks chosen pixels of the PNG it
 * answers. The local jobs need only the activity. The remote ones need AiServer, which is started
 * on port 8765 before the class runs and stopped after it. Most jobs take a 40 by 40 photo so that
 * each test can tell the subject from the background and from a patch outside the rect.
 */
package app

import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import stubs.AiServer

/** The image jobs; the remote ones against the AI server's stand-in. */
class ImageJobsTest : JobTest() {
    /** White, with the red square, a near-white patch and, in the corner, a red patch. */
    private val photo = png(40, 40, Color.WHITE, square, Rect(2, 2, 6, 6) to Color.rgb(240, 245, 250), Rect(32, 32, 40, 40) to Color.RED)
    /**
     * A transparent 40 by 40 mask that is opaque red only over the square.
     */
    private val cutOut = "byteDataMask" to png(40, 40, 0, square)
    /**
     * The identity matrix as 9 values in Android's order.
     */
    private val identity = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0)
    /**
     * An empty token makes the request fail, as aRefusedRequestEndsInAnError shows.
     */
    private val keys = arrayOf("token" to "t", "appCheckToken" to "c")
    private val rect = arrayOf("rectLeft" to 8.0, "rectTop" to 8.0, "rectRight" to 30.0, "rectBottom" to 30.0)

    /** Runs a remote job on the photo. */
    private fun remote(method: String, vararg args: Pair<String, Any>) = job(method, "byteData" to photo, *keys, *args)

    /**
     * A square display rect at the origin; where a test passes scaleMatrix, the job divides it by
     * that value.
     */
    private fun objectRect(size: Double) = arrayOf("rectLefObject" to 0.0, "rectTopObject" to 0.0, "rectRightObject" to size, "rectBottomObject" to size)

    /** The stand-in's colour for a prompt or theme. */
    private fun colour(text: String) = text.hashCode() or (0xFF shl 24)

    @Test
    fun saveImageWritesTheAskedFormatIntoPictures() {
        val saved = listOf("png", "jpg").map { format ->
            val uri = Uri.parse(run("save_image", "byteData" to photo, "format" to format).data as String)
            activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        }
        image(saved[0]).assertPixels((15 to 15) to Color.RED)
        // A PNG starts with byte 0x89 and a JPEG with 0xFF, so jpg was saved as JPEG.
        assertEquals("other formats are saved as JPEG", listOf(0x89, 0xFF), saved.map { it[0].toInt() and 255 })
    }

    @Test
    fun applyCropCutsTheDisplayRectOutOfTheBitmapInsideItsBounds() {
        // Parsed from Rect.fromLTRB: the image lies at -10..70, twice its size: 10..90 is pixels 10..50, kept to 10..40.
        val rects = arrayOf("rectCrop" to "Rect.fromLTRB(10.0, 30.0, 90.0, 50.0)", "rectDefault" to "Rect.fromLTRB(-10.0, 10.0, 70.0, 90.0)")
        val crop = job("apply_crop", "byteData" to photo, *rects, "scale" to 1)
        // The crop is pixels 10..40 by 10..20, so it is 30 wide and 10 high, and its pixel 0,0 is
        // the photo's 10,10.
        assertEquals(30 to 10, crop.width to crop.height)
        crop.assertPixels((0 to 0) to Color.RED, (9 to 9) to Color.RED, (10 to 0) to Color.WHITE)
    }

    @Test
    fun subjectSegmentCutsOutWhatStandsOutInsideTheRectOnly() {
        // 0..56 divided by 2 gives pixels 0..28, so the corner patch at 32 lies outside and stays
        // transparent. The rect's border is all white, so the red square differs by 510 and is
        // kept, while the near-white patch differs by only 30 and is cleared.
        job("subject_segment", "byteData" to photo, "scaleMatrix" to 2.0, *objectRect(56.0)).assertPixels((15 to 15) to Color.RED, (3 to 3) to 0, (25 to 25) to 0, (35 to 35) to 0)
    }

    @Test
    fun subjectSegmentGenerateFillMasksTheSubject() {
        // No scaleMatrix is passed, so 0..28 is already in pixels; the answer is the mask itself,
        // white over the square.
        job("subject_segment_generate_fill", "byteData" to photo, *objectRect(28.0)).assertPixels((15 to 15) to Color.WHITE, (3 to 3) to 0, (35 to 35) to 0)
    }

    @Test
    fun applyMoveObjectDrawsTheCutOutThroughTheDisplayMatrix() {
        // Moved 20 on a screen that shows the image twice its size: 10 pixels.
        val matrix = identity.copyOf().also { it[2] = 20.0 }
        // rectDefault 0..80 for 40 pixels halves display units, so the square moves from 10..20 to
        // 20..30; 15,15 then shows the blue photo through the transparent mask.
        job("apply_move_object", "byteData" to png(40, 40, Color.BLUE), cutOut, "rectDefault" to "0, 0, 80, 80", "matrixObject" to matrix)
            .assertPixels((15 to 15) to Color.BLUE, (25 to 15) to Color.RED)
    }

    /**
     * The output takes the mask's 40 by 40 size. rectBackground maps to pixels 0..40 by 20..40, so
     * blue fills only the lower half, the upper half stays transparent, and the square lies on
     * top.
     */
    @Test
    fun applyImageBackgroundPutsTheCutOutOnTheNewBackground() = job(
        "apply_image_background", "byteData" to png(10, 10, Color.BLUE), cutOut, "rectBackground" to "0, 40, 80, 80",
        "rectSubject" to "0, 0, 0, 0", "rectDefault" to "0, 0, 80, 80", "matrixObject" to identity,
    ).assertPixels((15 to 15) to Color.RED, (5 to 5) to 0, (5 to 30) to Color.BLUE)

    @Test
    fun applyChangeSkyPutsTheSkyBehindTheImage() {
        val ground = png(20, 20, 0, Rect(0, 10, 20, 20) to Color.GREEN)
        // ground is transparent above row 10, so the sky shows there and the green lower half
        // stays on top.
        job("apply_change_sky", "imageMaskOriginal" to ground, "imageSky" to png(4, 4, Color.BLUE))
            .assertPixels((5 to 5) to Color.BLUE, (5 to 15) to Color.GREEN)
    }

    /**
     * The masked square inside rect 8..30 turns white, while the red patch at 32..40, outside the
     * rect, is left as it was.
     */
    @Test
    fun aiEraseFillsTheMaskedPartInsideTheRect() = remote("ai_erase", cutOut, *rect).assertPixels((15 to 15) to Color.WHITE, (35 to 35) to Color.RED)

    @Test
    fun expandExtendsTheCanvasFromTheImagesEdges() {
        // Shown twice its size at 0..80; the canvas reaches 20 (10 pixels) further left and 40 (20 pixels) further down.
        val expanded = remote(
            "expand", "rectLefExpand" to -20.0, "rectTopExpand" to 0.0, "rectRightExpand" to 80.0, "rectBottomExpand" to 120.0,
            "rectLeftDefault" to 0.0, "rectTopDefault" to 0.0, "rectRightDefault" to 80.0, "rectBottomDefault" to 80.0,
        )
        // Halved, left -20 is -10 pixels and bottom 120 is 60, so the canvas is 50 by 60 and the
        // photo starts 10 pixels in. The test expects the new area to take the nearest edge of the
        // photo: 45,55 lies under the red corner patch and 5,0 beside white.
        assertEquals(50 to 60, expanded.width to expanded.height)
        expanded.assertPixels((5 to 0) to Color.WHITE, (25 to 15) to Color.RED, (45 to 55) to Color.RED)
    }

    @Test
    fun removeBackgroundKeepsTheSubject() = remote("remove_background").assertPixels((15 to 15) to Color.RED, (30 to 30) to 0)

    @Test
    fun segmentationAnswersTheMask() = remote("segmentation").assertPixels((15 to 15) to Color.WHITE, (30 to 30) to 0)

    @Test
    fun aiArtFilterBlendsTheStyledImageAtTheStrength() {
        val tint = colour("ink")
        // Each channel is expected halfway between the photo's white and the theme's colour.
        val styled = Color.rgb((255 + Color.red(tint)) / 2, (255 + Color.green(tint)) / 2, (255 + Color.blue(tint)) / 2)
        remote("ai_art_filter", "strength" to 1.0, "themeId" to "ink").assertPixels((30 to 30) to styled)
    }

    @Test
    fun generateFillFillsTheMaskInsideTheRectFromThePrompt() =
        remote("generate_fill", cutOut, *rect, "prompt" to "lake").assertPixels((15 to 15) to colour("lake"), (25 to 25) to Color.WHITE, (35 to 35) to Color.RED)

    @Test
    fun changeSkyFillsTheMasksBounds() = remote("change_sky", cutOut, "prompt" to "dusk").assertPixels((15 to 15) to colour("dusk"), (35 to 35) to Color.RED)

    @Test
    fun backgroundAiPutsTheSubjectOnANewBackground() =
        remote("background_ai", cutOut, "prompt" to "beach").assertPixels((15 to 15) to Color.RED, (30 to 30) to colour("beach"))

    @Test
    fun seperateObjectAnswersTheCutOutAndItsMaskOnTheWholeImage() {
        // The answer is a list of two PNGs, the cut-out and its mask, both laid back over the
        // whole 40 by 40 image at pixels 0..28.
        val (cut, found) = (run("seperate_object", "byteData" to photo, *keys, "scaleMatrix" to 2.0, *objectRect(56.0)).data as List<*>).map(::image)
        cut.assertPixels((15 to 15) to Color.RED, (35 to 35) to 0, (22 to 22) to 0)
        found.assertPixels((15 to 15) to Color.WHITE, (35 to 35) to 0)
    }

    @Test
    fun aRefusedRequestEndsInAnError() = assertNotNull(run("segmentation", "byteData" to photo, "token" to "", "appCheckToken" to "c").error)

    @Test
    fun cancelApiWhileTheResultIsFetchedDropsTheRequest() {
        call("segmentation", "byteData" to photo, *keys)
        // The main looper is left alone, so the result, fetched by then, waits behind the cancel.
        while (activity.viewModel.pendingCall == null) Thread.sleep(1)
        Thread.sleep(300)
        // cancel_api is handled before the queued event, so post finds the request cancelled and
        // drops that event.
        call("cancel_api")
        assertNull(awaitEvent(300))
        // No reply comes for the dropped request, and busy is cleared.
        assertEquals(listOf<Any?>(false), replies + activity.busy)
        // request clears the cancel, so a fresh call gets its full 40 pixel wide answer.
        assertEquals("a new call runs at once", 40, remote("segmentation").width)
    }

    companion object {
        private lateinit var server: AiServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Started once for the whole class.
            server = AiServer(8765).start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
