package by.calritra.spotishkafly.ui.components

/**
 * Canvas-медиа: URL и заголовки запроса.
 */
data class CanvasMedia(
        val url: String,
        val headers: Map<String, String> = emptyMap(),
)
