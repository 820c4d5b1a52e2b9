/*
 * Holds the fixed composable pieces that the search screen's lazy list and empty-state hint reuse:
 * a top bar, two section headers, a bottom spacer and a centred bold hint. Item lambdas take a
 * LazyItemScope receiver so they can serve directly as list item content, while the hint has no
 * receiver and fits any composable slot.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import by.calritra.spotishkafly.R

/** Shared composable lambdas used by the search screen's list and hint. */
object ComposableSingletonsSearchScreenKt {
    internal val searchTopBarLambda: @Composable (LazyItemScope.() -> Unit) = {
        SearchTopBar()
    }

    /**
     * Header text is read through stringResource at composition, so it follows the current locale.
     */
    internal val podcastsHeaderLambda: @Composable (LazyItemScope.() -> Unit) = {
        SearchSectionHeader(stringResource(R.string.search_podcasts))
    }

    internal val episodesHeaderLambda: @Composable (LazyItemScope.() -> Unit) = {
        SearchSectionHeader(stringResource(R.string.search_episodes))
    }

    /**
     * Adds 160 dp of blank space where it is placed in the list.
     */
    internal val spacerLambda: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(160.dp))
    }

    internal val hintTextLambda: @Composable (() -> Unit) = {
        Text(
            text = stringResource(R.string.search_hint),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
