/*
 * Keeps a file-private name decrypted from the same id LyricsCachePref uses.
 */
package by.calritra.spotishkafly.data.preferences

import noxid.fox.sckit.VMPPBridge

private var PREF_NAME = VMPPBridge.decryptString(27226)
