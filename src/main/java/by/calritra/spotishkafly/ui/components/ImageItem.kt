/*
 * Pairs an image URL with a width percentage that may be null.
 */
package by.calritra.spotishkafly.ui.components

internal data class ImageItem(
    val url: String,
    val widthPercent: Float?
)
