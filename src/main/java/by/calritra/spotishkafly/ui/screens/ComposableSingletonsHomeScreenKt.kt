/*
 * Keeps fixed composable lambdas with a LazyItemScope receiver, so each can be passed as item
 * content to a lazy list. There are three kinds: white bold section headings with text from string
 * resources, Loader placeholders, and 160dp empty spacers. As vals of an object, each lambda is
 * created once and the same instance is reused wherever it is passed. None of them reads any list
 * state, so each draws the same content wherever it is placed.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.ui.components.Loader

// Shared list items (section titles, loaders, spacers) of the home screen's lazy lists.
internal object ComposableSingletonsHomeScreenKt {
  /**
   * Empty 160dp item; releasesSpacer, songsSpacer, podcastsSpacer and audiobooksSpacer all draw
   * this same gap.
   */
  val releasesSpacer : @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(160.dp))
  }

  /**
   * Unlike the other headings, this one has 12dp of bottom padding rather than 8dp, so it sits
   * slightly further from the item below.
   */
  val latestReleasesTitle : @Composable LazyItemScope.() -> Unit = {
    Text(
      text = stringResource(R.string.latest_releases_title),
      modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 12.dp)
,
      color = Color.White,
      fontSize = 24.sp,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * At 21sp, this heading is smaller than the 24sp section titles and larger than the 18sp
   * episodes title.
   */
  val topSongsTitle : @Composable LazyItemScope.() -> Unit = {
    Text(
      text = stringResource(R.string.top_songs_title),
      modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)
,
      color = Color.White,
      fontSize = 21.sp,
      fontWeight = FontWeight.Bold
    )
  }

  val songsSpacer : @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(160.dp))
  }

  val podcastsShowsTitle : @Composable LazyItemScope.() -> Unit = {
    Text(
      text = stringResource(R.string.podcasts_shows_title),
      modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)
,
      color = Color.White,
      fontSize = 24.sp,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Calls Loader with no arguments, so any modifier or sizing comes from Loader itself;
   * episodesLoader and audiobooksLoader do the same.
   */
  val podcastsLoader : @Composable LazyItemScope.() -> Unit = {
    Loader()
  }

  /**
   * At 18sp, this is the smallest heading here.
   */
  val recentEpisodesTitle : @Composable LazyItemScope.() -> Unit = {
    Text(
      text = stringResource(R.string.recent_episodes_title),
      modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)
,
      color = Color.White,
      fontSize = 18.sp,
      fontWeight = FontWeight.Bold
    )
  }

  val episodesLoader : @Composable LazyItemScope.() -> Unit = {
    Loader()
  }

  val podcastsSpacer : @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(160.dp))
  }

  /**
   * Uses the same 24sp size and 16/16/16/8dp padding as podcastsShowsTitle.
   */
  val audiobooksStoriesTitle : @Composable LazyItemScope.() -> Unit = {
    Text(
      text = stringResource(R.string.audiobooks_stories_title),
      modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)
,
      color = Color.White,
      fontSize = 24.sp,
      fontWeight = FontWeight.Bold
    )
  }

  val audiobooksLoader : @Composable LazyItemScope.() -> Unit = {
    Loader()
  }

  val audiobooksSpacer : @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(160.dp))
  }
}
