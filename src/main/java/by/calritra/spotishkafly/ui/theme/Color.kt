package by.calritra.spotishkafly.ui.theme

import androidx.compose.ui.graphics.Color

// The app's dark colours; white text stays readable on both backgrounds.

/** Behind every screen. */
val AppBackground = Color(0xFF121212)

/** Behind cards (the mini-player until its cover gives a colour). */
val GridBackground = Color(0xFF282828)

/** The accent: the current song, liked and downloaded marks. */
val AppPalette = Color(0xFF1DB954)
