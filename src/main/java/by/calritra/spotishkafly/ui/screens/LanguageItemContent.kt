/*
 * Draws one row of a lazy language list. The name fills the row's width, and the current language
 * is shown bold in the accent colour with a check mark. Tapping anywhere on the row passes that
 * row's code to the selection callback. A faint divider follows each row except the last one of
 * the filtered list.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import by.calritra.spotishkafly.ui.theme.AppPalette

/**
 * The row is read from items, but the divider check uses filteredLanguages, so an index must mean
 * the same row in both lists.
 */
internal class LanguageItemContent(private val items: List<Pair<String, String>>, private val currentCode: String, private val onSelect: (String) -> Unit, private val filteredLanguages: List<Pair<String, String>>, private val selected: String) {
    @Composable
    fun Content(scope: LazyItemScope, i: Int) {
        // Each pair is (code, display name).
        val (code, name) = items[i]
        val isCurrent = code == currentCode
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = LanguageSelectAction(onSelect, code))
                .padding(horizontal = 8.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = name,
                modifier = Modifier.weight(1f),
                color = if (isCurrent) AppPalette else Color.White,
                fontSize = 15.sp,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
            )
            if (isCurrent) {
                // The selected text serves as the accessibility description of the check mark.
                Icon(Icons.Default.Check, contentDescription = selected, modifier = Modifier.size(18.dp), tint = AppPalette)
            }
        }
        // With three filtered languages, lastIndex is 2, so rows 0 and 1 get a divider and row 2
        // does not.
        if (i < filteredLanguages.lastIndex) HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
    }
}
