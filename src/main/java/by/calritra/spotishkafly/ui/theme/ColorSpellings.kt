package by.calritra.spotishkafly.ui.theme

// The lower-case spellings some files import: the same values as in Color.kt (kept in their own
// file, where their JVM getters don't clash with the upper-case ones).

val appBackground = AppBackground

val appPalette = AppPalette
