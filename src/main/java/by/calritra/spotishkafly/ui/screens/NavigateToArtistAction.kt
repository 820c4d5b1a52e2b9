/*
 * Click action that navigates the NavController to the route artistRoute builds from the captured
 * artist's name and id.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.navigation.NavController

import by.calritra.spotishkafly.data.entity.ArtistsModel
import by.calritra.spotishkafly.ui.navigation.artistRoute

internal class NavigateToArtistAction(
    private val navController: NavController,
    private val artist: ArtistsModel
) : () -> Unit {
    override fun invoke() {
        navController.navigate(artistRoute(artist.name, artist.id))
    }
}
