/*
 * Holds one session's id, secret, install id and expiry, all as strings.
 */
package by.calritra.spotishkafly.data.preferences

data class SpotiflacSession(
    val sessionId: String,
    val sessionSecret: String,
    val installId: String,
    val expiresAt: String,
)
