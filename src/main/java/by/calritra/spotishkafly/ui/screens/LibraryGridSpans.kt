/*
 * Adapts a per-item span lambda to a (scope, index) callback, passing the scope through and
 * resolving the index against items.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class LibraryGridSpans(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope, items[i])
}
