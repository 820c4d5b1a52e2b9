/*
 * Draws a thin, draggable scrollbar thumb beside a lazy list or a scroll state. It fades in while
 * the content scrolls or the thumb is dragged, and fades out after a pause. Each composable turns
 * its state into a 0..1 position and places the thumb at that fraction of the track height minus
 * the thumb height. Dragging in the 32dp strip turns the touch y into a fraction, stores it so the
 * thumb follows the finger at once, and launches a jump scroll. While dragging, an optional bubble
 * shows the item number or a percentage.
 */
package by.calritra.spotishkafly.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import by.calritra.spotishkafly.ui.theme.AppPalette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Subtracted from the track height so the thumb's bottom edge never passes the bottom of the
 * strip.
 */
private val THUMB_HEIGHT = 48.dp

// ══════════════════ #1 · LazyListState ═══════════════════════════════════════

@Composable
fun FastScrollbarForLazyList(
    state: LazyListState,
    modifier: Modifier = Modifier,
    color: Color = AppPalette,
    showPageCounter: Boolean = true
) {
    val total = state.layoutInfo.totalItemsCount
    // Lists of three items or fewer get no scrollbar. The count comes from layoutInfo, so this
    // check runs again when the count changes.
    if (total <= 3) return

    val scope = rememberCoroutineScope()
    // While true, the thumb follows dragProgress instead of the list, widens to 6dp, turns fully
    // opaque and shows the counter.
    val dragging = remember { mutableStateOf(false) }
    val dragProgress = remember { mutableFloatStateOf(0f) } // 0..1 во время drag
    // Thumb opacity. It starts hidden and is changed only by the effect below.
    val alpha = remember { Animatable(0f) }

    val isScrolling = state.isScrollInProgress
    // Keyed on both flags, so any change cancels the running effect. Starting a scroll cancels a
    // pending fade-out, and stopping starts the 1.5s wait before a 0.5s fade again.
    LaunchedEffect(isScrolling, dragging.value) {
        if (isScrolling || dragging.value) alpha.animateTo(1f, tween(150))
        else { delay(1500); alpha.animateTo(0f, tween(500)) }
    }

    val progress by remember {
        derivedStateOf {
            val info = state.layoutInfo
            val total = info.totalItemsCount
            val vis = info.visibleItemsInfo
            if (total <= 1 || vis.isEmpty()) 0f
            else {
                // The first visible item's height is the unit for the partial offset, and it is
                // clamped to at least 1px so the division below cannot be by zero.
                val itemSize = vis.first().size.toFloat().coerceAtLeast(1f)
                val firstIdx = state.firstVisibleItemIndex
                val firstOff = state.firstVisibleItemScrollOffset.toFloat()
                // At the end, the first visible position is the count less the items that fit in
                // the viewport. Example: index 10 scrolled 30px into a 120px item gives 10.25.
                // With 41 items and a 600px viewport (5 items), that is 10.25 / 36 ≈ 0.285.
                val pos = firstIdx + firstOff / itemSize
                val fitting = info.viewportSize.height / itemSize
                (pos / (total - fitting).coerceAtLeast(1f)).coerceIn(0f, 1f)
            }
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxHeight()
            .width(32.dp)
    ) {
        val d = LocalDensity.current
        val trackPx = with(d) { maxHeight.toPx() }
        val thumbPx = with(d) { THUMB_HEIGHT.toPx() }
        // Example: a 600px track with a 144px thumb (48dp at 3x density) leaves trackLen 456, so
        // progress 0.5 puts the thumb top at 228px.
        val trackLen = (trackPx - thumbPx).coerceAtLeast(1f)

        // During a drag, the finger's fraction places the thumb, so it does not wait for the
        // launched scroll to land.
        val topPx = if (dragging.value) {
            (dragProgress.floatValue * trackLen).coerceIn(0f, trackLen)
        } else {
            (progress * trackLen).coerceIn(0f, trackLen)
        }

        // Once fully faded and not dragged, nothing inside is composed. The strip then has no
        // pointer handler until scrolling shows the thumb again.
        if (alpha.value <= 0f && !dragging.value) return@BoxWithConstraints

        // Rebuilt when the track height, item count, scope or state change, so the closures use
        // current values. The dragging and dragProgress state objects are read at event time.
        val handler = remember(trackPx, total, scope, state) {
            PointerInputEventHandler {
                // The touch y is divided by the whole track height, not trackLen, so the very
                // bottom gives p = 1 and the last item. With 41 items, p = 1 scrolls to index 40.
                // Every move event launches its own scrollToItem.
                detectVerticalDragGestures(
                    onDragStart = { offset ->
                        dragging.value = true
                        val p = (offset.y / trackPx).coerceIn(0f, 1f)
                        dragProgress.floatValue = p
                        scope.launch { state.scrollToItem((p * (total - 1)).roundToInt()) }
                    },
                    onDragEnd = { dragging.value = false },
                    onDragCancel = { dragging.value = false },
                    onVerticalDrag = { change, _ ->
                        change.consume()
                        val p = (change.position.y / trackPx).coerceIn(0f, 1f)
                        dragProgress.floatValue = p
                        scope.launch { state.scrollToItem((p * (total - 1)).roundToInt()) }
                    }
                )
            }
        }

        Box(
            Modifier
                .fillMaxSize()
                .alpha(alpha.value)
                .pointerInput(Unit, handler),
            contentAlignment = Alignment.TopStart
        ) {
            if (showPageCounter && dragging.value) {
                // 1-based index of the first visible item, capped at total, so the last page never
                // reads above the count.
                val page = (state.firstVisibleItemIndex + 1).coerceAtMost(total)
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset {
                            // The bubble sits 40dp left of the strip's right edge, 16dp above the
                            // thumb's center. Unbounded wrapContentSize lets it extend past the
                            // narrow strip.
                            IntOffset(
                                x = with(d) { (-40).dp.roundToPx() },
                                y = (topPx + thumbPx / 2f - with(d) { 16.dp.toPx() }).roundToInt()
                            )
                        }
                        .wrapContentSize(unbounded = true),
                    shape = RoundedCornerShape(20.dp),
                    color = Color(0xFF282828),
                    shadowElevation = 6.dp
                ) {
                    Text(
                        text = "$page / $total",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }

            // The thumb is anchored top-right and moved down by topPx. It is semi-transparent
            // unless dragged.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = 3.dp)
                    .offset { IntOffset(0, topPx.roundToInt()) }
                    .width(if (dragging.value) 6.dp else 4.dp)
                    .height(THUMB_HEIGHT)
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (dragging.value) color else color.copy(alpha = 0.8f))
            )
        }
    }
}

// ══════════════════ #2 · ScrollState ═════════════════════════════════════════

@Composable
fun FastScrollbarForScrollState(
    state: ScrollState,
    modifier: Modifier = Modifier,
    color: Color = AppPalette,
    showPageCounter: Boolean = true
) {
    // A maxValue of 0 means the content does not overflow, so there is nothing to scroll and no
    // scrollbar.
    if (state.maxValue <= 0) return

    val scope = rememberCoroutineScope()
    val dragging = remember { mutableStateOf(false) }
    val dragProgress = remember { mutableFloatStateOf(0f) }
    val alpha = remember { Animatable(0f) }

    val isScrolling = state.isScrollInProgress
    LaunchedEffect(isScrolling, dragging.value) {
        if (isScrolling || dragging.value) alpha.animateTo(1f, tween(150))
        else { delay(1500); alpha.animateTo(0f, tween(500)) }
    }

    val progress by remember {
        derivedStateOf {
            val max = state.maxValue
            // Pixel fraction of the scroll range. For example, value 300 of max 1200 gives 0.25.
            if (max == 0) 0f else (state.value.toFloat() / max.toFloat()).coerceIn(0f, 1f)
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxHeight()
            .width(32.dp)
    ) {
        val d = LocalDensity.current
        val trackPx = with(d) { maxHeight.toPx() }
        val thumbPx = with(d) { THUMB_HEIGHT.toPx() }
        val trackLen = (trackPx - thumbPx).coerceAtLeast(1f)

        val topPx = if (dragging.value) {
            (dragProgress.floatValue * trackLen).coerceIn(0f, trackLen)
        } else {
            (progress * trackLen).coerceIn(0f, trackLen)
        }

        if (alpha.value <= 0f && !dragging.value) return@BoxWithConstraints

        // maxValue is read inside the callbacks at event time, so it is not a key here.
        val handler = remember(trackPx, state, scope) {
            PointerInputEventHandler {
                // Maps the touch fraction onto pixels. For example, p = 0.5 with maxValue 1200
                // scrolls to 600. Each move event launches its own scrollTo.
                detectVerticalDragGestures(
                    onDragStart = { offset ->
                        dragging.value = true
                        val p = (offset.y / trackPx).coerceIn(0f, 1f)
                        dragProgress.floatValue = p
                        scope.launch { state.scrollTo((p * state.maxValue).roundToInt()) }
                    },
                    onDragEnd = { dragging.value = false },
                    onDragCancel = { dragging.value = false },
                    onVerticalDrag = { change, _ ->
                        change.consume()
                        val p = (change.position.y / trackPx).coerceIn(0f, 1f)
                        dragProgress.floatValue = p
                        scope.launch { state.scrollTo((p * state.maxValue).roundToInt()) }
                    }
                )
            }
        }

        Box(
            Modifier
                .fillMaxSize()
                .alpha(alpha.value)
                .pointerInput(Unit, handler),
            contentAlignment = Alignment.TopStart
        ) {
            if (showPageCounter && dragging.value) {
                // Computed from the scroll position, not the finger, so the label shows where the
                // content actually is after each launched scroll lands.
                val percent = (progress * 100).roundToInt()
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset {
                            IntOffset(
                                x = with(d) { (-40).dp.roundToPx() },
                                y = (topPx + thumbPx / 2f - with(d) { 16.dp.toPx() }).roundToInt()
                            )
                        }
                        .wrapContentSize(unbounded = true),
                    shape = RoundedCornerShape(20.dp),
                    color = Color(0xFF282828),
                    shadowElevation = 6.dp
                ) {
                    Text(
                        text = "$percent%",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }

            // Same thumb as the lazy-list version, placed by topPx from the scroll fraction or the
            // drag fraction.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = 3.dp)
                    .offset { IntOffset(0, topPx.roundToInt()) }
                    .width(if (dragging.value) 6.dp else 4.dp)
                    .height(THUMB_HEIGHT)
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (dragging.value) color else color.copy(alpha = 0.8f))
            )
        }
    }
}
