// Plain stand-in for the maker's wrapper around the NewPipe extractor, which no served package
// provides: the app only starts it, and nothing in the build extracts through it yet.
package com.obdenix.innertube

object NewPipeExtractor {
    fun init() {}
}
