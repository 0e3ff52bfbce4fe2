package com.bumptech.glide

import android.content.Context
import java.util.UUID

/** The install's id, sent with every AI request. */
object AppModeId {
    fun get(context: Context): String {
        val preferences = context.getSharedPreferences("install", Context.MODE_PRIVATE)
        return preferences.getString("id", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("id", it).apply() }
    }
}
