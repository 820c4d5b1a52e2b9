/*
 * Puts a song, album or artist under one sealed type, so mixed search results share a list and a
 * when covers every case.
 */
package by.calritra.spotishkafly.ui.screens

import by.calritra.spotishkafly.data.entity.AlbumsModel
import by.calritra.spotishkafly.data.entity.ArtistsModel
import by.calritra.spotishkafly.data.entity.SongsModel

sealed class SearchRow {
    data class Song(val song: SongsModel) : SearchRow()
    data class Album(val album: AlbumsModel) : SearchRow()
    data class Artist(val artist: ArtistsModel) : SearchRow()
}
