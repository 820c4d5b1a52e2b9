/*
 * Describes a podcast by id, name, publisher and cover URI, and prints these fields through a
 * hand-built toString.
 */
package by.calritra.spotishkafly.data.entity

import noxid.fox.sckit.VMPPBridge

data class PodcastModel(
    val id: String,
    val name: String,
    val publisher: String,
    val coverUri: String
) {
    companion object {
        /**
         * Supplies the text put before id in toString, fetched from VMPPBridge.decryptString on
         * every call.
         */
        private fun toStringPrefix(): String {
            return VMPPBridge.decryptString(27193)
        }

        /**
         * Supplies the label put before publisher, fetched the same way.
         */
        private fun publisherSeparator(): String {
            return VMPPBridge.decryptString(27194)
        }
    }

    /**
     * The no-argument constructor sets all four fields to empty strings.
     */
    constructor() : this("", "", "", "")

    override fun toString(): String {
        return StringBuilder(toStringPrefix()).append(id).append(", name=").append(name)
            .append(publisherSeparator()).append(publisher).append(", coverUri=").append(coverUri)
            .append(")").toString()
    }
}
