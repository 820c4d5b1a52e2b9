/*
 * Provides reusable composable lambdas for a player screen: button labels, headings, field labels
 * and a scrolling live log panel. Most of them are single Text calls that read a string resource
 * and use AppPalette or a fixed color. logsBox reads SongPlayer.resolutionLogs when it composes
 * and picks a color for each line from the markers that line contains. The only remembered state
 * is the scroll position inside logsBox.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.di.SongPlayer
import by.calritra.spotishkafly.ui.theme.AppPalette

import noxid.fox.sckit.VMPPBridge

/**
 * The RowScope receiver lets this be passed as the content slot of a row-scoped button, but the
 * body does not use it.
 */
internal val textButtonCopyLogs: @Composable (RowScope.() -> Unit) = {
            Text(stringResource(R.string.player_copy_logs), color = AppPalette)
        }

internal val textButtonClose: @Composable (RowScope.() -> Unit) = {
            Text(stringResource(R.string.close), color = AppPalette)
        }

/**
 * This is a bold 18sp white heading, set apart from the gray field labels further down.
 */
internal val streamResolutionInfoText: @Composable (() -> Unit) = {
                Text(stringResource(R.string.player_stream_resolution_info), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }

// Lines containing either of these markers are drawn in amber
private fun firstAmberMarker(): String = VMPPBridge.decryptString(28320)

private fun secondAmberMarker(): String = VMPPBridge.decryptString(28329)

/**
 * heightIn caps the panel at 220dp. Because padding comes before verticalScroll, the 10dp inset
 * stays fixed while the lines scroll inside it.
 */
internal val logsBox: @Composable (() -> Unit) = {
                // Live logs box
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 220.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF0C0C10))
                        .padding(10.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Column {
                        // toList gives the loop a separate list to walk instead of the live
                        // collection.
                        val logs = SongPlayer.resolutionLogs.toList()
                        if (logs.isEmpty()) {
                            Text(stringResource(R.string.player_no_live_logs), color = Color.Gray, fontSize = 11.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
                        } else {
                            // The checks run in order, so a line holding both ✓ and ✗ is drawn
                            // green (0xFF81C784). Amber applies only when neither mark is present,
                            // and every other line is light gray.
                            logs.forEach { line ->
                                val lineColor = when {
                                    line.contains("\u2713") -> Color(0xFF81C784)
                                    line.contains("\u2717") -> Color(0xFFE57373)
                                    // Both markers are fetched again for each line that reaches
                                    // this branch.
                                    line.contains(firstAmberMarker()) || line.contains(secondAmberMarker()) -> Color(0xFFFFB74D)
                                    else -> Color(0xFFD1D1D6)
                                }
                                Text(text = line, color = lineColor, fontSize = 11.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, lineHeight = 15.sp)
                            }
                        }
                    }
                }
            }

/**
 * It uses the same 0xFFB3B3B3 gray as searchQueryText.
 */
internal val youtubeLinkText: @Composable (() -> Unit) = {
                                        Text(stringResource(R.string.player_youtube_link), color = Color(0xFFB3B3B3))
                                    }

internal val searchQueryText: @Composable (() -> Unit) = {
                                        Text(stringResource(R.string.player_search_query), color = Color(0xFFB3B3B3))
                                    }
