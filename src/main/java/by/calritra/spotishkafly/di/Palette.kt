package by.calritra.spotishkafly.di

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.Color
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Colours taken from a cover image for the backgrounds drawn behind it; both stay dark enough for
 * white text. The image comes through Glide (and its caches), scaled down to a few pixels, and the
 * colour is their average. A blank url or a failed load leaves the caller's colour as it is.
 */
class Palette {

    /** A deep shade of the cover's colour: the mini-player's card. */
    fun extractFirstColorFromImageUrl(context: Context, url: String, onColor: (Color) -> Unit) =
        extract(context, url, maxBrightness = 0.35f, onColor)

    /** A lighter shade of the cover's colour: the top of a header's gradient. */
    fun extractSecondColorFromCoverUrl(context: Context, url: String, onColor: (Color) -> Unit) =
        extract(context, url, maxBrightness = 0.55f, onColor)

    private fun extract(context: Context, url: String, maxBrightness: Float, onColor: (Color) -> Unit) {
        if (url.isBlank()) return
        Glide.with(context.applicationContext).asBitmap().load(url).override(16, 16)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    onColor(averageColor(resource, maxBrightness))
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    private fun averageColor(bitmap: Bitmap, maxBrightness: Float): Color {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val count = pixels.size.coerceAtLeast(1)
        val hsv = FloatArray(3)
        android.graphics.Color.RGBToHSV(
            pixels.sumOf { (it shr 16) and 0xFF } / count,
            pixels.sumOf { (it shr 8) and 0xFF } / count,
            pixels.sumOf { it and 0xFF } / count,
            hsv
        )
        hsv[2] = hsv[2].coerceAtMost(maxBrightness)
        return Color(android.graphics.Color.HSVToColor(hsv))
    }
}
