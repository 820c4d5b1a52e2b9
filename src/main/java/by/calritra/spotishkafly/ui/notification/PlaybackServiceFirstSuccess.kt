package by.calritra.spotishkafly.ui.notification

import by.calritra.spotishkafly.data.api.Response

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow

import kotlin.jvm.internal.Ref

/**
 * Stores the first Success data in result and ends collection by throwing CancellationException,
 * which reaches the caller; an Error ends it with result unchanged.
 */
internal suspend fun <T : Any> Flow<Response<T>>.collectFirstSuccess(result: Ref.ObjectRef<T>) {
    collect { response ->
        when (response) {
            is Response.Success -> {
                result.element = response.data
                throw CancellationException("Success received")
            }
            is Response.Error -> throw CancellationException("Error received")
            else -> Unit
        }
    }
}

/** The data collectFirstSuccess stores, or null when the flow ends in an Error or without a Success. */
internal suspend fun <T : Any> Flow<Response<T>>.firstSuccess(): T? {
    val result = Ref.ObjectRef<T>()
    try {
        collectFirstSuccess(result)
    } catch (stop: CancellationException) {
        // collectFirstSuccess ends this way; a real cancellation of the caller goes on.
        currentCoroutineContext().ensureActive()
    }
    return result.element
}
