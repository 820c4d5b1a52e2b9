// Stand-in for the maker's audio-quality constants: the values StreamQuality maps to.
package com.obdenix.music.constants

enum class AudioQuality { AUTO, HIGH, LOW }
