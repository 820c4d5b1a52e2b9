/*
 * Holds fixed composable pieces for the show screen: a loader list item, a gray bold text label
 * and a 130 dp spacer item. Item lambdas use a LazyItemScope receiver for lazy-list content, and
 * the label has none.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import by.calritra.spotishkafly.ui.components.Loader

import noxid.fox.sckit.VMPPBridge

/** Shared composable lambdas used by the show screen. */
object ComposableSingletonsShowScreenKt {
    internal val loaderLambda: @Composable (LazyItemScope.() -> Unit) = {
        Loader()
    }

    /**
     * The label's string comes from VMPPBridge.decryptString at each composition, not from string
     * resources.
     */
    internal val grayTextLambda: @Composable (() -> Unit) = {
        Text(text = VMPPBridge.decryptString(28124), color = Color.Gray, fontWeight = FontWeight.Bold)
    }

    internal val showSpacerLambda: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(130.dp))
    }
}
