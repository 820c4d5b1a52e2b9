/*
 * Sealed set of navigation destinations, each a singleton object that holds a route string plus
 * optional icon and label resource ids. Only Home, Library and Search supply an icon and a label.
 * Every other destination leaves both at the default of 0.
 */
package by.calritra.spotishkafly.ui.navigation

import by.calritra.spotishkafly.R
import noxid.fox.sckit.VMPPBridge

/**
 * Most route strings come from VMPPBridge.decryptString, and the call runs when each object is
 * first initialised. That call must therefore work before any destination is touched.
 */
sealed class Routes(val icon: Int = 0, val labelRes: Int = 0, val route: String) {
    object Home : Routes(
        R.drawable.ic_home_filled,
        R.string.nav_home,
        VMPPBridge.decryptString(27671)
    )
    object Settings : Routes(route = VMPPBridge.decryptString(2698))
    object Library  : Routes(
        R.drawable.ic_library_big,
        R.string.nav_library,
        VMPPBridge.decryptString(27673)
    )
    object Search   : Routes(
        R.drawable.ic_search_big,
        R.string.nav_search,
        VMPPBridge.decryptString(27694)
    )
    object Player   : Routes(route = VMPPBridge.decryptString(27698))
    object Playlist : Routes(route = VMPPBridge.decryptString(2952))
    object Liked    : Routes(route = VMPPBridge.decryptString(27674))
    object Album    : Routes(route = VMPPBridge.decryptString(725))
    object Artist   : Routes(route = VMPPBridge.decryptString(27057))
    object ArtistReleases : Routes(route = VMPPBridge.decryptString(27669))
    object Category : Routes(route = VMPPBridge.decryptString(22116))
    object Show     : Routes(route = VMPPBridge.decryptString(542))
    object DeezerIntro : Routes(route = VMPPBridge.decryptString(27689))
    object History  : Routes(route = VMPPBridge.decryptString(26013))
    object Downloads : Routes(route = VMPPBridge.decryptString(27221))
    object LocalFiles : Routes(route = VMPPBridge.decryptString(27703))
    object Queue : Routes(route = VMPPBridge.decryptString(27255))
    object Login        : Routes(route = VMPPBridge.decryptString(27701))
    object DeezerLogin  : Routes(route = VMPPBridge.decryptString(27681))
    /**
     * These two routes are plain literals and are not resolved through VMPPBridge.
     */
    object LoginOld : Routes(route = "login_old")
    object LoginCustom : Routes(route = "login_custom")
    object SpotiflacVerify : Routes(route = VMPPBridge.decryptString(27710))
}
