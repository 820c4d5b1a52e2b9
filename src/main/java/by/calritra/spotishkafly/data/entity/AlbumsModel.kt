/*
 * Holds an album's id, artists, cover URI, name, time and type; the no-argument constructor sets
 * id to -1 and the rest to empty strings.
 */
package by.calritra.spotishkafly.data.entity

import noxid.fox.sckit.VMPPBridge

data class AlbumsModel(
    val id: Int,
    val artists: String,
    val coverUri: String,
    val name: String,
    val time: String,
    val type: String = "",
){
    constructor() : this(-1, "", "", "", "")

    override fun toString(): String {
        return albumsToStringPrefix() + id + ", artists=" + artists + ", coverUri=" + coverUri + ", name=" + name +
                ", time=" + time + ", type=" + type + ")"
    }

    /**
     * The leading text comes from VMPPBridge, so every toString call goes through that lookup.
     */
    private fun albumsToStringPrefix(): String {
        return VMPPBridge.decryptString(27153)
    }
}
