package by.calritra.spotishkafly.data.preferences

import android.content.Context
import by.calritra.spotishkafly.data.entity.LyricLine
import noxid.fox.sckit.VMPPBridge

object TranslationCachePref {

    /**
     * Null if the bridge returns null; the cast checks only List, not each LyricLine element.
     */
    fun get(context: Context, key: String): List<LyricLine>? =
        VMPPBridge.invoke(192, arrayOf<Any?>(this, context, key)) as List<LyricLine>?

    fun put(context: Context, key: String, lines: List<LyricLine>) {
        VMPPBridge.invoke(196, arrayOf<Any?>(this, context, key, lines))
    }

    /**
     * Takes the same key used with get and put.
     */
    fun remove(context: Context, key: String) {
        VMPPBridge.invoke(199, arrayOf<Any?>(this, context, key))
    }
}
