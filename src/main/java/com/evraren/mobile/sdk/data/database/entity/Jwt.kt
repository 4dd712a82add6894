/*
 * Holds token claims; Gson maps idLegalPerson to the JSON key idlegalperson.
 */
package com.evraren.mobile.sdk.data.database.entity

import com.google.gson.annotations.SerializedName

data class Jwt(
    val accountType: String,

    val commonName: String,

    val identifier: String,

    @SerializedName("idlegalperson")
    val idLegalPerson: Int
)
