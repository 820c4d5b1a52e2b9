/*
 * Three-state result: loading, success carrying data, or an error message.
 */
package by.calritra.spotishkafly.data.api

sealed class Response<T> {
    class Loading<T> : Response<T>()
    data class Success<T>(val data: T) : Response<T>()
    data class Error<T>(val error: String) : Response<T>()

}
