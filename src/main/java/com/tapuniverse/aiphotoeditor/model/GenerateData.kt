package com.tapuniverse.aiphotoeditor.model

/** An art filter: its theme, and how strongly (0..1) it covers the image. */
class GenerateData(val strength: Float, val themeId: String)
