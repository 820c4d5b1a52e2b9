// Stand-in for the maker's InnerTube client model (see YouTube.kt).
package com.obdenix.innertube.models

data class YouTubeLocale(val gl: String, val hl: String)
