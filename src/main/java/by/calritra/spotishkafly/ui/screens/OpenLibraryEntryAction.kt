/*
 * Click action that, when invoked, hands the captured library entry and the NavController to
 * openLibraryEntry.
 */
package by.calritra.spotishkafly.ui.screens

import androidx.navigation.NavController

import by.calritra.spotishkafly.data.entity.LibraryEntry

internal class OpenLibraryEntryAction(
    private val entry: LibraryEntry,
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        openLibraryEntry(entry, navController)
    }
}
