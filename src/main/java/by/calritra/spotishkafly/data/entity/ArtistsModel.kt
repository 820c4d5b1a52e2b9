/*
 * An artist row: Spotify id, name and cover image URL, empty when there is no image.
 */
package by.calritra.spotishkafly.data.entity

data class ArtistsModel(
    val id: String,
    val name: String,
    val coverUri: String,
)
