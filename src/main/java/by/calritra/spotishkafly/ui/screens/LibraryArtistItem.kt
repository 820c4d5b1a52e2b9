/*
 * Draws one artist cell of a lazy grid: a round cropped cover, the artist's name on a single line
 * and a localized type label below it. The class holds the artist list and the NavController.
 * Invoking it with a grid index inside a LazyGridItemScope looks up the artist and makes the whole
 * column clickable. A tap runs NavigateToArtistAction, which navigates to that artist's route.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.ArtistsModel

import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage

internal class LibraryArtistItem(
    private val items: List<ArtistsModel>,
    private val navController: NavController
) {
    @OptIn(ExperimentalGlideComposeApi::class)
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val artist = items[index]
        // Remembered so the same interaction source survives recomposition; it is passed with
        // indication = null, so a tap shows no ripple.
        val artistInteraction = remember { MutableInteractionSource() }
        // Keyed on navController and artist, so the action is rebuilt when this index comes to
        // show a different artist and never navigates to the stale one.
        val onArtistClick = remember(navController, artist) { NavigateToArtistAction(navController, artist) }
        Column(
            modifier = Modifier.clickable(
                interactionSource = artistInteraction, indication = null,
                onClick = onArtistClick
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // aspectRatio(1f) after fillMaxWidth makes a square as wide as the cell, so
            // CircleShape clips it to a full circle and Crop fills it without empty bands.
            GlideImage(
                model = artist.coverUri,
                contentDescription = "",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.height(6.dp))
            // softWrap = false with maxLines = 1 keeps a long name on one line cut off with an
            // ellipsis.
            Text(
                text = artist.name,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            Text(
                text = stringResource(R.string.library_artist_type),
                color = Color.Gray,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
    }
}
