// Plain stand-in for the maker's YouTube stream-cipher deobfuscator, which can't be had: the app
// only initializes it at start-up, and nothing in the build deciphers through it yet.
package com.obdenix.music.utils.cipher

import android.content.Context

object CipherDeobfuscator {
    fun initialize(context: Context) {}
}
