package by.calritra.spotishkafly.ui.screens

import by.calritra.spotishkafly.data.entity.PodcastModel
import noxid.fox.sckit.VMPPBridge

class SearchScreenPodcastLambda(
    val podcast: PodcastModel,
    val onClick: () -> Unit,
    val index: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Passes this instance and both arguments to VMPPBridge.invoke with id 870.
     */
    override fun invoke(
        first: Any?,
        second: Any?
    ): Any? = VMPPBridge.invoke(870, arrayOf(this, first, second))
}
