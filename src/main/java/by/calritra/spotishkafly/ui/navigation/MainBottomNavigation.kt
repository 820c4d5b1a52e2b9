/*
 * Draws a bottom area that slides in and out with navBarVisible, holding a mini player, shown or
 * hidden by miniPlayerVisible, above a row of three tabs. Both flags are caller-owned MutableState
 * that this code only reads. The highlighted tab comes from a saveable route value. That value is
 * updated from the controller's current back stack entry only when the entry is one of the three
 * tab routes, so nested screens keep their tab highlighted. A tap picks one of three actions:
 * switch tabs with saved and restored state, pop back to the tab's root when deeper inside it, or
 * call onSearchReselected when already on the Search root.
 */
package by.calritra.spotishkafly.ui.navigation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import by.calritra.spotishkafly.ui.components.MiniPlayer

// Composable функция для отображения нижнего бара навигации и мини-плеера
// Показывает, скрывает плеер и навигацию в зависимости от состояния
@Composable
fun MainBottomNavigation(
    controller: NavHostController, // Контроллер навигации для взаимодействия с NavGraph
    navBarVisible: MutableState<Boolean>, // Состояние видимости навигации
    miniPlayerVisible: MutableState<Boolean>, // Состояние видимости мини-плеера
    onSearchReselected: () -> Unit = {} // Действие при повторном нажатии на Search
) {
    // Список основных вкладок нижней навигации
    val routeList = listOf(Routes.Home, Routes.Search, Routes.Library)

    // Анимация появления и исчезновения панели навигации
    AnimatedVisibility(
        visible = navBarVisible.value,
        enter = slideInVertically { height -> height },
        exit = slideOutVertically { height -> height }
    ) {
        // The three gradient colors are spread evenly, so the Box fades from transparent at the
        // top to black at its middle and stays black below, letting the upper edge blend into the
        // screen behind it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    // Градиентный фон для визуального эффекта панели
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black, Color.Black),
                    )
                ),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The system navigation bar inset is applied once here, which is why the NavigationBar
            // below passes zero window insets; otherwise the inset would be added twice.
            Column(
                modifier = Modifier.navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Анимация появления и исчезновения мини-плеера
                AnimatedVisibility(
                    visible = miniPlayerVisible.value,
                    enter = slideInVertically { height -> height },
                    exit = slideOutVertically { height -> height }
                ) {
                    // Like the outer bar, it slides by its own full height, so it enters from
                    // directly below its resting place.
                    MiniPlayer(controller)
                }

                // This 10dp gap stays even when the mini player is hidden, so the tab row keeps
                // the same distance from the top of the Box.
                Spacer(modifier = Modifier.height(10.dp))

                // Нижняя панель навигации
                NavigationBar(
                    modifier = Modifier
                        .padding(
                            horizontal = 30.dp,
                            vertical = 0.dp
                        )
                        .fillMaxWidth(),
                    containerColor = Color.Transparent,
                    windowInsets = WindowInsets(0, 0, 0, 0)
                ) {
                    // Получаем текущий маршрут и синхронизируем с rememberSaveable для сохранения состояния
                    val currentRoute = controller.currentBackStackEntryAsState().value?.destination?.route
                    // Starts at Home, so Home is highlighted before any back stack entry exists,
                    // and the value survives configuration changes.
                    val route = rememberSaveable { mutableStateOf(Routes.Home.route) }
                    // Example: opening a detail screen from Library gives a route outside the
                    // three tabs, so route keeps "Library" and that tab stays selected; a null
                    // route during first composition is skipped the same way.
                    if (currentRoute != null && currentRoute in listOf(Routes.Home.route, Routes.Search.route, Routes.Library.route)) {
                        // Written during composition; a recomposition follows only when the value
                        // actually changes.
                        route.value = currentRoute
                    }
                    // Отрисовка каждой вкладки навигации
                    for (item in routeList) {
                        val selected = route.value == item.route
                        // A new instance is created for every item on every recomposition, not
                        // remembered.
                        val interactionSource = NoRippleInteractionSource()
                        // With a transparent indicator, selection is shown only by white versus
                        // gray icons, matched by the label color below.
                        val colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Color.White,
                            indicatorColor = Color.Transparent,
                            unselectedIconColor = Color.Gray
                        )

                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                // Переход по маршруту или обработка повторного нажатия
                                if (item.route != route.value) {
                                    // Example: from Search, tapping Library pops everything above
                                    // the start destination, saving that state, then restores
                                    // Library's saved stack if one exists; launchSingleTop
                                    // prevents a duplicate Library entry on top.
                                    controller.navigate(item.route) {
                                        // If the graph has no start destination route, no popUpTo
                                        // is set and the back stack just grows.
                                        controller.graph.startDestinationRoute?.let { screenRoute ->
                                            popUpTo(screenRoute) { saveState = true }
                                        }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                } else if (currentRoute != item.route) {
                                    // Reached when this tab is already selected but the user is on
                                    // a nested screen; non-inclusive popping removes the screens
                                    // above the tab's root and keeps the root itself.
                                    controller.popBackStack(item.route, false)
                                } else if (item.route == Routes.Search.route) {
                                    // Специальное действие для Search
                                    onSearchReselected()
                                }
                            },
                            icon = {
                                Icon(
                                    painter = painterResource(item.icon),
                                    contentDescription = null
                                )
                            },
                            label = {
                                Text(
                                    stringResource(item.labelRes),
                                    color = if (route.value == item.route) Color.White else Color.Gray,
                                    fontSize = 11.sp
                                )
                            },
                            alwaysShowLabel = true,
                            colors = colors,
                            interactionSource = interactionSource
                        )
                    }
                }
            }
        }
    }
}
