/*
 * Draws one row of an artist list for a lazy list. The instance holds the whole list and a
 * NavController, and the lazy list calls it with an item index. Each call takes the artist at that
 * index and shows its cover in a circle next to its name and a fixed label. The whole row is made
 * clickable with a handler built from the NavController and that artist.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.ArtistsModel

import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage

/**
 * Holds the full list rather than one item, so a single instance can serve every index of a lazy
 * list.
 */
class ArtistItemContent(
    private val items: List<ArtistsModel>,
    private val navController: NavController,
) {
    @Suppress("DEPRECATION")
    @OptIn(ExperimentalGlideComposeApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is negative or not below items.size, so the
        // caller must pass indices from this same list.
        val model = items[index]
        // Remembered for this composition slot, so the same source survives recompositions of the
        // row.
        val interactionSource = remember { MutableInteractionSource() }
        // Keyed on navController and model, so the handler is rebuilt only when either changes, as
        // when a reused row is given a different artist.
        val onClick = remember(navController, model) { NavigateToArtistAction(navController, model) }
        // A click anywhere on the padded, full-width row fires onClick, and indication = null
        // means no ripple or other press effect is drawn.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Glide loads the cover from coverUri, crops it to fill a 55dp square, and the clip
            // then rounds it to a circle.
            GlideImage(
                model = model.coverUri,
                contentDescription = "",
                modifier = Modifier
                    .size(55.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
            Column(
                modifier = Modifier.padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Long names are cut to one line with an ellipsis, so every row keeps the same
                // height.
                Text(
                    text = model.name,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // This subtitle is the same localized label on every row and does not come from
                // the model.
                Text(
                    text = stringResource(R.string.library_artist_type),
                    color = Color.Gray,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
