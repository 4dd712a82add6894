/*
 * Gson model pairing a validity flag with packet data from the response.
 */
package com.evraren.mobile.sdk.data.network.response.credential

import com.google.gson.annotations.SerializedName

internal data class IsKeyProgrammingPacketValidResponse(
    @SerializedName("Valid") val valid: Boolean,
    @SerializedName("PacketData") val packetData: String,
)
