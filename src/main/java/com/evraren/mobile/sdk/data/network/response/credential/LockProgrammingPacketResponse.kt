/*
 * Gson maps a JSON object's PacketType and PacketData keys into this immutable value.
 */
package com.evraren.mobile.sdk.data.network.response.credential

import com.google.gson.annotations.SerializedName

data class LockProgrammingPacketResponse(
    @SerializedName("PacketType") val packetType: Int,
    @SerializedName("PacketData") val packetData: String,
)
