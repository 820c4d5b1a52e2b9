package by.calritra.spotishkafly.data.preferences

import android.content.Context
import by.calritra.spotishkafly.data.entity.Lyrics
import noxid.fox.sckit.VMPPBridge

object LyricsCachePref {

    // The bodies of get, put and remove are executed by the VMPPBridge virtual machine.
    fun get(context: Context, key: String): Lyrics? {
        return VMPPBridge.invoke(152, arrayOf<Any?>(this, context, key)) as Lyrics?
    }

    fun put(context: Context, key: String, lyrics: Lyrics) {
        VMPPBridge.invoke(163, arrayOf<Any?>(this, context, key, lyrics))
    }

    fun remove(context: Context, key: String) {
        VMPPBridge.invoke(177, arrayOf<Any?>(this, context, key))
    }

    fun size(context: Context): Int {
        // Uses the same string index 27226 as PREF_NAME, so both name one store.
        val prefs = context.getSharedPreferences(VMPPBridge.decryptString(27226), Context.MODE_PRIVATE)
        // Counts every key in that store, including any not written through put; an empty store
        // gives 0.
        return prefs.all.size
    }
}
