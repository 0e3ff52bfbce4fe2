package utils

import android.graphics.*
import java.io.ByteArrayOutputStream
import kotlin.math.abs

/** The bounds of the pixels that are not fully transparent; empty when there are none. */
fun Bitmap.getActualBounds(): RectF {
    val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    val shown = pixels.indices.filter { Color.alpha(pixels[it]) != 0 }
    if (shown.isEmpty()) return RectF()
    val (xs, ys) = shown.map { it % width } to shown.map { it / width }
    return RectF(xs.min().toFloat(), ys.min().toFloat(), xs.max() + 1f, ys.max() + 1f)
}

/** A Matrix of 9 values, in Android's order. */
fun FloatArray.toMatrix(): Matrix = Matrix().apply { setValues(this@toMatrix) }

/** The text's first four numbers as left, top, right, bottom. */
fun String.toRectF(): RectF {
    val numbers = Regex("-?\\d+(?:\\.\\d+)?").findAll(this).map { it.value.toFloat() }.toList()
    val edge = { i: Int -> numbers.getOrElse(i) { 0f } }
    return RectF(edge(0), edge(1), edge(2), edge(3))
}

operator fun RectF.div(scale: Float) = RectF(left / scale, top / scale, right / scale, bottom / scale)

/** Maps the editor's display space, where the whole image lies at this rect, to the image's pixels. */
fun RectF.displayToPixels(pixels: Int): Matrix = Matrix().apply {
    setTranslate(-left, -top)
    postScale(pixels / width(), pixels / width())
}

/** This display-space matrix as it acts on pixels. */
fun Matrix.inPixels(toPixels: Matrix): Matrix = Matrix().also {
    toPixels.invert(it)
    it.postConcat(this)
    it.postConcat(toPixels)
}

fun Matrix.mapped(rect: RectF) = RectF(rect).also { mapRect(it) }

/** The whole pixels under [rect], kept inside the bitmap; empty when it lies outside. */
fun Bitmap.area(rect: RectF): Rect = Rect().also {
    rect.round(it)
    if (!it.intersect(0, 0, width, height)) it.setEmpty()
}

fun Bitmap.cut(area: Rect): Bitmap = Bitmap.createBitmap(this, area.left, area.top, area.width(), area.height())

fun Bitmap.toPng(): ByteArray = ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

fun blank(width: Int, height: Int): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

/** A copy with [part] drawn over it through [matrix], or into [at] or all of it. */
fun Bitmap.drawn(part: Bitmap, at: RectF? = null, paint: Paint? = null, matrix: Matrix? = null): Bitmap =
    copy(Bitmap.Config.ARGB_8888, true).also {
        if (matrix != null) Canvas(it).drawBitmap(part, matrix, paint)
        else Canvas(it).drawBitmap(part, null, at ?: RectF(0f, 0f, width.toFloat(), height.toFloat()), paint)
    }

/** A copy that keeps only the pixels where [mask] is opaque. */
fun Bitmap.keepWhere(mask: Bitmap): Bitmap =
    drawn(mask, paint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) })

/** The subject in [area]: white where far (over 60) from its border's mean colour, else transparent. */
fun Bitmap.subjectMask(area: Rect): Bitmap {
    val mask = blank(width, height)
    if (area.isEmpty) return mask
    val w = area.width()
    val pixels = IntArray(w * area.height()).also { getPixels(it, 0, w, area.left, area.top, w, area.height()) }
    val border = pixels.indices.filter { i -> i % w == 0 || i % w == w - 1 || i < w || i >= pixels.size - w }
    val channels = listOf<(Int) -> Int>(Color::red, Color::green, Color::blue)
    val mean = channels.map { channel -> border.map { channel(pixels[it]) }.average() }
    for (i in pixels.indices) pixels[i] = if (channels.indices.sumOf { abs(channels[it](pixels[i]) - mean[it]) } > 60) Color.WHITE else 0
    mask.setPixels(pixels, 0, w, area.left, area.top, w, area.height())
    return mask
}
