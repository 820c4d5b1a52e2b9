/*
 * Predicate that is true only for Activity instances; null gives false.
 */
package by.calritra.spotishkafly.ui.screens

import android.app.Activity

object ActivityFilter : (Any?) -> Boolean {
    override fun invoke(candidate: Any?): Boolean = candidate is Activity
}
