/*
 * Gson body that carries one key identifier under the JSON key LNKey_ID.
 */
package com.evraren.mobile.sdk.data.network.request.credential

import com.google.gson.annotations.SerializedName

data class IsKeyProgrammingPacketValidRequest(
    @SerializedName("LNKey_ID")
    private val lnKeyId: String
)
