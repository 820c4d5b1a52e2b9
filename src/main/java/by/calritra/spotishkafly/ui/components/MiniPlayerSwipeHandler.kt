package by.calritra.spotishkafly.ui.components

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import by.calritra.spotishkafly.ui.navigation.Routes
import by.calritra.spotishkafly.ui.viewmodel.PlayerViewModel
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Обработчик жестов перетягивания для мини-плеера. Поддерживает:
 * - Горизонтальное перетягивание для переключения треков с пружинным возвратом.
 * - Вертикальный свайп вверх для перехода на полноэкранный плеер.
 * Использует [detectDragGestures].
 */
private class MiniPlayerSwipeHandler(
    private val coroutineScope: CoroutineScope,
    private val miniPlayerViewModel: PlayerViewModel,
    private val swipeOffsetY: MutableFloatState,
    private val swipeOffsetX: MutableFloatState,
    private val context: Context,
    private val navController: NavHostController,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val swipeUpHeight    = 20.dp.toPx()
        val edgeThreshold  = 40.dp.toPx()
        val velocityThreshold = 1000f
        // Порог определения оси жеста.
        val slop = viewConfiguration.touchSlop

        // Состояние жеста — локально в invoke(), вне лямбд.
        var isNavigatedToFullPlayer = false
        // Zero means there was no earlier event in this gesture, so the first onDrag gets
        // deltaTime 0 and computes no velocity.
        var lastDragEventTime      = 0L

        // Накопленные смещения пальца, пока ось жеста ещё не определена.
        var dragSumX = 0f
        var dragSumY = 0f

        // Какая ось доминирует в этом жесте (0 = не определено, 1 = X, 2 = Y).
        // Фиксируется один раз за жест.
        var dragAxis = 0

        // Последняя горизонтальная скорость (px/sec) — нужна в onDragEnd для быстрого flick.
        var lastDragVelocityY = 0f

        // These callbacks capture the state above, and it persists between gestures, so
        // onDragStart must reset every field before each new drag.
        detectDragGestures(
            onDragStart = {
                lastDragEventTime      = 0L
                isNavigatedToFullPlayer = false
                dragSumX               = 0f
                dragSumY               = 0f
                dragAxis               = 0
                lastDragVelocityY      = 0f
            },
            onDragEnd = {
                if (dragAxis == 2) {
                    // ===== ВЕРТИКАЛЬНЫЙ ЖЕСТ =====
                    if (!isNavigatedToFullPlayer) {
                        // Свайп не достиг порога — вернуть смещение.
                        coroutineScope.launch { swipeOffsetY.animateOffsetYBack() }
                    } else {
                        // Переход уже выполнен — довести смещение до покоя.
                        coroutineScope.launch { swipeOffsetY.animateOffsetYSettle() }
                    }
                } else if (dragAxis == 1) {
                    // ===== ГОРИЗОНТАЛЬНЫЙ ЖЕСТ (переключение треков) =====
                    val queueSnapshot = miniPlayerViewModel.queue.value
                    when {
                        // Either distance or speed is enough. A positive offset or rightward flick
                        // goes to the previous track, and a negative one goes to the next.
                        miniPlayerOffsetX(swipeOffsetX) >  edgeThreshold || lastDragVelocityY > velocityThreshold -> {
                            coroutineScope.launch {
                                swipeOffsetX.skipToPrevious(miniPlayerViewModel, queueSnapshot, context)
                            }
                        }
                        miniPlayerOffsetX(swipeOffsetX) < -edgeThreshold || lastDragVelocityY < -velocityThreshold -> {
                            coroutineScope.launch {
                                swipeOffsetX.skipToNext(miniPlayerViewModel, queueSnapshot, context)
                            }
                        }
                        else -> coroutineScope.launch { swipeOffsetX.animateOffsetXBack() }
                    }
                }
                // Сброс оси жеста.
                dragAxis = 0
            },
            onDragCancel = {
                coroutineScope.launch { swipeOffsetY.resetOffsetY() }
                coroutineScope.launch {
                    // Springs X back from wherever the cancelled drag left it, writing each frame
                    // into the state.
                    val anim = Animatable(miniPlayerOffsetX(swipeOffsetX))
                    anim.animateTo(0f, spring(0.7f, 400f)) {
                        setMiniPlayerOffsetX(swipeOffsetX, value)
                    }
                }
                dragAxis = 0
            },
            // partialDrag — смещение пальца с предыдущего события.
            onDrag = { change, partialDrag ->
                // Помечаем событие потреблённым.
                change.consume()

                val eventTime = change.uptimeMillis
                val deltaTime = if (lastDragEventTime > 0L) eventTime - lastDragEventTime else 0L
                lastDragEventTime = eventTime

                // Пока ось не определена, накапливаем смещение и сравниваем его со slop.
                if (dragAxis == 0) {
                    dragSumX += partialDrag.x
                    dragSumY += partialDrag.y
                    // The axis is chosen once, when either accumulated sum exceeds slop, and a tie
                    // goes to Y. For example, sums 10 and -12 with slop 8 give axis 2.
                    if (abs(dragSumX) > slop || abs(dragSumY) > slop) {
                        dragAxis = if (abs(dragSumX) > abs(dragSumY)) 1 else 2
                    }
                }

                when (dragAxis) {
                    2 -> {
                        // Вертикальный жест (свайп вверх), смещение не выше нуля.
                        val newY = miniPlayerOffsetY(swipeOffsetY) + partialDrag.y
                        // The offset is clamped so dragging down never moves the player below its
                        // resting position.
                        setMiniPlayerOffsetY(swipeOffsetY, newY.coerceAtMost(0f))

                        // Navigation happens at most once per gesture, and later drag events only
                        // move the offset.
                        if (!isNavigatedToFullPlayer) {
                            // Intervals of 5 ms or less give no velocity. Pixels per ms times 1000
                            // gives px/sec, so -20 px over 8 ms is -2500, past the -1500 cutoff.
                            val velocityY = if (deltaTime > 5L) partialDrag.y / deltaTime * 1000f else 0f
                            if (miniPlayerOffsetY(swipeOffsetY) < -swipeUpHeight || velocityY < -velocityThreshold * 1.5f) {
                                isNavigatedToFullPlayer = true
                                navController.navigate(Routes.Player.route)
                            }
                        }
                    }
                    1 -> {
                        // Горизонтальный жест: сдвиг и скорость для onDragEnd.
                        setMiniPlayerOffsetX(swipeOffsetX, miniPlayerOffsetX(swipeOffsetX) + partialDrag.x)
                        // Short intervals keep the previous value, so onDragEnd sees the last
                        // horizontal speed measured over more than 5 ms.
                        if (deltaTime > 5L) {
                            lastDragVelocityY = partialDrag.x / deltaTime * 1000f
                        }
                    }
                }
            },
        )
    }
}
