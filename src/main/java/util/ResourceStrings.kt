package util

import android.content.Context

/** Reads string resources. */
object ResourceStrings {
    @JvmStatic
    fun getString(context: Context, id: Int): String = context.getString(id)
}
