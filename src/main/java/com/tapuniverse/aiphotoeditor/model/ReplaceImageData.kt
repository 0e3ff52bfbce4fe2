package com.tapuniverse.aiphotoeditor.model

import android.graphics.Bitmap
import android.graphics.RectF

/** An image to change, with its mask and rects. */
class ReplaceImageData(
    val bitmap: Bitmap,
    val mask: Bitmap? = null,
    val addingRect: RectF? = null,
    val backgroundRect: RectF? = null,
    val defaultRect: RectF? = null,
)
