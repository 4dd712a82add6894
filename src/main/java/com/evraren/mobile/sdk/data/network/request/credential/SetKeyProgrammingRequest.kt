/*
 * Gson body carrying one LNKey_ID value, the same shape as IsKeyProgrammingPacketValidRequest.
 */
package com.evraren.mobile.sdk.data.network.request.credential

import com.google.gson.annotations.SerializedName

data class SetKeyProgrammingRequest(
    @SerializedName("LNKey_ID") // LNKey ID
    private val lnKeyId: String
)
