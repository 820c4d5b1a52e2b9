/*
 * Completes the future with the block's result, or with any Exception it throws, cancellation
 * included.
 */
package by.calritra.spotishkafly.ui.notification

import com.google.common.util.concurrent.SettableFuture

internal suspend fun completeFuture(
    future: SettableFuture<Any?>,
    block: suspend () -> Any?
) {
    try {
        future.set(block())
    } catch (error: Exception) {
        future.setException(error)
    }
}
