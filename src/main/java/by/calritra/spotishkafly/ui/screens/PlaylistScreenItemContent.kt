/*
 * Draws one playlist song row by driving the Compose runtime directly through a Composer: a
 * full-width row holding a 48dp cover image, then a fixed-width column with a title line (an
 * explicit badge may come first) and a singer line. invoke opens groups and remembers an
 * interaction source and two callback objects in a fixed slot order. It then emits three layout
 * nodes nested as row, column, row, and closes every marker and node in reverse order. A click
 * runs PlaylistSongClickAction, built from the view model, filtered list, song, index, playlist
 * and context; a long click runs PlaylistSongMenuAction, built from the song and menuSongDelegate.
 */
package by.calritra.spotishkafly.ui.screens

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentCompositeKeyHashCode
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import by.calritra.spotishkafly.R
import by.calritra.spotishkafly.data.entity.AlbumsModel
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.ui.components.ExplicitBadge
import by.calritra.spotishkafly.ui.theme.AppBackground
import by.calritra.spotishkafly.ui.viewmodel.PlaylistViewModel

import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.Placeholder
import com.bumptech.glide.integration.compose.placeholder

import noxid.fox.sckit.VMPPBridge

/**
 * Row for one song of the playlist: cover, title with an optional explicit badge and singer.
 * A click runs the song's click action, a long click opens the song menu.
 */
@OptIn(ExperimentalGlideComposeApi::class)
internal class PlaylistScreenItemContent(
    private val song: SongsModel,
    private val playlistViewModel: PlaylistViewModel,
    private val filteredSongs: List<SongsModel>,
    private val index: Int,
    private val playlist: AlbumsModel,
    private val context: Context,
    private val menuSongDelegate: MutableState<SongsModel?>,
    private val currentColor: Color,
) : Function2<Composer, Int, Unit> {

    /**
     * Emits the row into the current composition, with changed carrying the caller's change flags.
     * Every start call below needs its matching end in the same pass, or the group structure the
     * composer records goes out of balance.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, sourceInfoRoot)
        // The first argument is true unless the low two bits of changed equal 2. For changed = 2,
        // 2 and 3 gives 2, so it is false and the body may be skipped; for changed = 0 or 1 it is
        // true and the row is emitted. changed and 1 is passed as the second flag.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            // A trace event is only started while a trace is being recorded; the matching
            // traceEventEnd near the end sits under the same check.
            if (isTraceInProgress()) {
                traceEventStart(
                    1898098744,
                    changed,
                    -1,
                    traceEventName,
                )
            }
            val horizontalArrangement = Arrangement.Start
            val verticalAlignment = Alignment.CenterVertically
            // The background comes before the clickable and the padding, so it covers the whole
            // row including the 20dp and 8dp padding added later.
            val modifier = Modifier
                .fillMaxWidth()
                .background(AppBackground)
            sourceInformationMarkerStart(composer, -1288193665, backgroundGroupKey)
            // rememberedValue reads slots in call order. The three remembers here (interaction
            // source, long-click action, click action) must run in this same order on every
            // composition, or each would read another's value.
            var rememberedSource: Any? = composer.rememberedValue()
            // Composer.Empty marks a slot never written, so the interaction source is created on
            // first composition and kept for every later recomposition.
            if (rememberedSource === Composer.Empty) {
                rememberedSource = MutableInteractionSource()
                composer.updateRememberedValue(rememberedSource)
            }
            val interactionSource = rememberedSource as MutableInteractionSource
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -1288189013, backgroundGroupKey)
            // Only a new song instance rebuilds the long-click action. Otherwise the remembered
            // object is reused, so the callback stays the same instance across recompositions.
            val menuActionInvalid = composer.changedInstance(song)
            var menuAction: Any? = composer.rememberedValue()
            if (menuActionInvalid || menuAction === Composer.Empty) {
                menuAction = PlaylistSongMenuAction(song, menuSongDelegate)
                composer.updateRememberedValue(menuAction)
            }
            @Suppress("UNCHECKED_CAST")
            val onLongClick = menuAction as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -1288186165, backgroundGroupKey)
            // The non-short-circuit or makes all six change checks run every time. Each check
            // reads and updates its own slot, so stopping after the first true would shift the
            // later slots. A change in any one input rebuilds the click action.
            val clickActionInvalid =
                composer.changedInstance(playlistViewModel) or composer.changedInstance(filteredSongs) or
                    composer.changedInstance(song) or composer.changed(index) or
                    composer.changedInstance(playlist) or composer.changedInstance(context)
            var clickAction: Any? = composer.rememberedValue()
            if (clickActionInvalid || clickAction === Composer.Empty) {
                // The action captures all six inputs when it is built. A later change to any of
                // them reaches it only through the rebuild above.
                clickAction = PlaylistSongClickAction(
                    playlistViewModel,
                    filteredSongs,
                    song,
                    index,
                    playlist,
                    context,
                )
                composer.updateRememberedValue(clickAction)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = clickAction as () -> Unit
            sourceInformationMarkerEnd(composer)
            // With indication = null the press shows no visual effect, though the remembered
            // interactionSource still receives the press interactions.
            val modifier2 = modifier.combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            // The padding follows the clickable, so taps on the padded margin still count as
            // clicks on the row.
            val modifier3 = modifier2.padding(horizontal = 20.dp, vertical = 8.dp)

            // --- outer Row -----------------------------------------------------
            sourceInformationMarkerStart(composer, 844473419, rowGroupKey)
            // This is the outer row's measure policy: children start-aligned and centered
            // vertically, so the cover and the text column line up on their centers.
            val policy = rowMeasurePolicy(horizontalArrangement, verticalAlignment, composer, 54)
            sourceInformationMarkerStart(composer, -1159599143, rowMeasureGroupKey)
            // The composite key hash, the resolved composition locals and the materialized
            // modifier are captured before the node is opened, then written into it by the updater
            // below.
            val rowHash = currentCompositeKeyHashCode(composer, 0).hashCode()
            val rowLocals = composer.currentCompositionLocalMap
            val rowModifier = materializeModifier(composer, modifier3)
            val rowConstructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -553112988, nodeGroupKey)
            // Checks that the composer has an applier before a layout node is emitted.
            if (composer.applier !is Applier<*>) invalidApplier()
            composer.startReusableNode()
            // On first composition a new node is created; on recomposition the node already at
            // this position is reused. Updater.set then pushes only values that differ from the
            // ones stored.
            if (composer.inserting) composer.createNode(rowConstructor) else composer.useNode()
            val rowUpdater = Updater<ComposeUiNode>(composer)
            rowUpdater.set(policy, ComposeUiNode.SetMeasurePolicy)
            rowUpdater.set(rowLocals, ComposeUiNode.SetResolvedCompositionLocals)
            rowUpdater.set(rowHash, ComposeUiNode.SetCompositeKeyHash)
            // Unlike set, reconcile runs its block on every pass whether or not any value changed.
            rowUpdater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            rowUpdater.set(rowModifier, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, 1456264949, rowScopeGroupKey)

            // --- inner Glide ---------------------------------------------------
            sourceInformationMarkerStart(composer, -986269864, clipGroupKey)
            // The cover is a fixed 48dp square clipped to 4dp rounded corners. ContentScale.Crop
            // fills the square and trims the overflow.
            val coverModifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(4.dp))
            val coverUri = song.coverUri
            // Glide shows this drawable in the cover's place until the image is available.
            val coverPlaceholder = placeholder(R.drawable.placeholder)
            GlideImage(
                coverUri,
                "",
                coverModifier,
                null,
                ContentScale.Crop,
                0f,
                null,
                null,
                coverPlaceholder,
                null,
                composer,
                (Placeholder.`$stable` shl 24) or 0x6030,
                744,
            )

            // --- middle Column -------------------------------------------------
            val columnModifier = Modifier
                .padding(start = 12.dp)
                .width(280.dp)
            sourceInformationMarkerStart(composer, 1341605231, columnGroupKey)
            // The column stacks title and singer from the top, start-aligned. Its fixed 280dp
            // width after 12dp start padding bounds the text area whatever the screen width.
            val policy2 = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            sourceInformationMarkerStart(composer, -1159599143, rowMeasureGroupKey)
            val columnHash = currentCompositeKeyHashCode(composer, 0).hashCode()
            val columnLocals = composer.currentCompositionLocalMap
            val columnMaterialized = materializeModifier(composer, columnModifier)
            val columnConstructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -553112988, nodeGroupKey)
            // Same applier check as for the outer row, here before the column node.
            if (composer.applier !is Applier<*>) invalidApplier()
            composer.startReusableNode()
            if (composer.inserting) composer.createNode(columnConstructor) else composer.useNode()
            val columnUpdater = Updater<ComposeUiNode>(composer)
            columnUpdater.set(policy2, ComposeUiNode.SetMeasurePolicy)
            columnUpdater.set(columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
            columnUpdater.set(columnHash, ComposeUiNode.SetCompositeKeyHash)
            columnUpdater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            columnUpdater.set(columnMaterialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, 2093002350, columnScopeGroupKey)

            // --- inner top Row (Row { ... explicit / Text }) ------------------
            sourceInformationMarkerStart(composer, 994097011, centerVerticalGroupKey)
            val verticalAlignment2 = Alignment.CenterVertically
            sourceInformationMarkerStart(composer, 844473419, rowGroupKey)
            val titleRowModifier = Modifier
            // The inner row keeps the optional badge and the title on one line, vertically
            // centered.
            val policy3 = rowMeasurePolicy(Arrangement.Start, verticalAlignment2, composer, 48)
            sourceInformationMarkerStart(composer, -1159599143, rowMeasureGroupKey)
            val titleRowHash = currentCompositeKeyHashCode(composer, 0).hashCode()
            val titleRowLocals = composer.currentCompositionLocalMap
            val titleRowMaterialized = materializeModifier(composer, titleRowModifier)
            val titleRowConstructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -553112988, nodeGroupKey)
            if (composer.applier !is Applier<*>) invalidApplier()
            composer.startReusableNode()
            if (composer.inserting) composer.createNode(titleRowConstructor) else composer.useNode()
            val titleRowUpdater = Updater<ComposeUiNode>(composer)
            titleRowUpdater.set(policy3, ComposeUiNode.SetMeasurePolicy)
            titleRowUpdater.set(titleRowLocals, ComposeUiNode.SetResolvedCompositionLocals)
            titleRowUpdater.set(titleRowHash, ComposeUiNode.SetCompositeKeyHash)
            titleRowUpdater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            titleRowUpdater.set(titleRowMaterialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, 1456264949, rowScopeGroupKey)
            sourceInformationMarkerStart(composer, -1237871346, explicitGroupKey)
            // Two replace groups with different keys let the composer tell the explicit and
            // non-explicit cases apart. When song.explicit toggles, the badge and spacer group is
            // replaced as a whole instead of its slots being matched against the wrong content.
            if (song.explicit) {
                composer.startReplaceGroup(-1237864992)
                sourceInformation(composer, "770@40163L15,771@40219L28")
                ExplicitBadge(null, 0L, composer, 0, 3)
                // A 4dp spacer separates the badge from the title.
                Spacer(Modifier.width(4.dp), composer, 6)
                composer.endReplaceGroup()
            } else {
                // The non-explicit branch still opens and closes an empty group, so both branches
                // leave exactly one group at this position.
                composer.startReplaceGroup(-1237668948)
                composer.endReplaceGroup()
            }

            // --- inner song-title Text ---------------------------------------
            Text(
                song.title,
                null,
                currentColor,
                14.sp,
                null,
                FontWeight.Medium,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                1,
                0,
                null,
                null,
                composer,
                1597440,
                24576,
                245674,
            )
            // Closes the title row: the explicit and row-scope markers first, then its node, then
            // the markers opened before the node was created.
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)

            // --- singer Text ---------------------------------------------------
            Text(
                song.singer,
                null,
                Color.Gray,
                12.sp,
                null,
                FontWeight.Medium,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                1,
                0,
                null,
                null,
                composer,
                1597824,
                24576,
                245674,
            )

            // --- close all ----------------------------------------------------
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            // Closes the column node, whose children are the title row and the singer text.
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            // Closes the outer row node, whose children are the cover and the column.
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            if (isTraceInProgress()) traceEventEnd()
        } else {
            // When skipped, the composer keeps the row emitted earlier and all its remembered
            // values unchanged.
            composer.skipToGroupEnd()
        }
    }

    private companion object {
        /**
         * Each companion value is a getter with no backing field, so every access calls
         * VMPPBridge.decryptString again with its fixed id. invoke reads several of them on each
         * composition.
         */
        val backgroundGroupKey: String get() = VMPPBridge.decryptString(28484)

        val clipGroupKey: String get() = VMPPBridge.decryptString(28548)

        /**
         * Used as the source string for the node marker of all three layout nodes.
         */
        val nodeGroupKey: String get() = VMPPBridge.decryptString(4605)

        val explicitGroupKey: String get() = VMPPBridge.decryptString(28580)

        /**
         * Source information string for the whole invoke group.
         */
        val sourceInfoRoot: String get() = VMPPBridge.decryptString(28473)

        /**
         * Name of the trace event, read only while a trace is in progress.
         */
        val traceEventName: String get() = VMPPBridge.decryptString(28489)

        val rowScopeGroupKey: String get() = VMPPBridge.decryptString(4701)

        val columnGroupKey: String get() = VMPPBridge.decryptString(4565)

        /**
         * Used for the layout marker of all three nodes, the column's included.
         */
        val rowMeasureGroupKey: String get() = VMPPBridge.decryptString(4567)

        val centerVerticalGroupKey: String get() = VMPPBridge.decryptString(28575)

        val columnScopeGroupKey: String get() = VMPPBridge.decryptString(4612)

        /**
         * Used for the group of both the outer row and the title row.
         */
        val rowGroupKey: String get() = VMPPBridge.decryptString(4678)
    }
}
