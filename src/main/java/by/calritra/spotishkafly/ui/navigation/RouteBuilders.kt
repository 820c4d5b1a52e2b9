package by.calritra.spotishkafly.ui.navigation

import android.net.Uri
import noxid.fox.sckit.VMPPBridge

/**
 * The Album route as MyNavHost declares it (Routes.Album + its suffix), with the album in the
 * first argument and the artist in the second.
 */
fun albumRoute(album: String, artist: String): String =
    Routes.Album.route + albumRouteSuffix()
        .replace("{${albumFirstArgKey()}}", Uri.encode(album))
        .replace("{${albumSecondArgKey()}}", Uri.encode(artist))

/**
 * Callers pass the name first; MyNavHost reads the id from the route's first argument and the name
 * from its second, so each goes to the slot it is read from.
 */
fun artistRoute(name: String, id: String): String =
    Routes.Artist.route + artistRouteSuffix()
        .replace("{${artistFirstArgKey()}}", Uri.encode(id))
        .replace("{${artistSecondArgKey()}}", Uri.encode(name))

// The route suffixes and argument keys MyNavHost declares the Album and Artist routes with, shared
// with the builders above.

internal fun albumRouteSuffix(): String = VMPPBridge.decryptString(27772)

internal fun albumFirstArgKey(): String = VMPPBridge.decryptString(28444)

internal fun albumSecondArgKey(): String = VMPPBridge.decryptString(27057)

internal fun artistRouteSuffix(): String = VMPPBridge.decryptString(27800)

internal fun artistFirstArgKey(): String = VMPPBridge.decryptString(28611)

internal fun artistSecondArgKey(): String = VMPPBridge.decryptString(27191)

/** The Playlist route as MyNavHost declares it (Routes.Playlist + its suffix), with the id and the name. */
fun playlistRoute(id: String, name: String): String =
    Routes.Playlist.route + VMPPBridge.decryptString(27788)
        .replace("{${VMPPBridge.decryptString(28525)}}", Uri.encode(id))
        .replace("{${VMPPBridge.decryptString(298)}}", Uri.encode(name))

/** The ArtistReleases route as MyNavHost declares it, with the artist's id as its path segment. */
fun artistReleasesRoute(id: String): String = Routes.ArtistReleases.route + "/" + Uri.encode(id)
