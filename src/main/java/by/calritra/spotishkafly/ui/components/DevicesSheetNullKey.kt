/*
 * Function that ignores its argument and always returns null as Any?.
 */
package by.calritra.spotishkafly.ui.components

private val DevicesSheetNullKey = { _: Any? -> null as Any? }
