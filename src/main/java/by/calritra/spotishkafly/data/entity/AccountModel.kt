/*
 * Holds an account's name, email, image URL and plan, all defaulting to empty strings, and gives
 * it a custom text form.
 */
package by.calritra.spotishkafly.data.entity

import noxid.fox.sckit.VMPPBridge

data class AccountModel(
    val name: String = "",
    val email: String = "",
    val imageUrl: String = "",
    val plan: String = ""
){
    override fun toString(): String {
        return accountToStringPrefix() + name + ", email=" + email + ", imageUrl=" + imageUrl + ", plan=" + plan + ")"
    }

    /**
     * The prefix text is fetched from VMPPBridge by numeric id.
     */
    private fun accountToStringPrefix(): String {
        return VMPPBridge.decryptString(27162)
    }
}
