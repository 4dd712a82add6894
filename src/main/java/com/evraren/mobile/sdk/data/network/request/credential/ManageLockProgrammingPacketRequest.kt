/*
 * Gson body that wraps one PacketData string under the key PacketData.
 */
package com.evraren.mobile.sdk.data.network.request.credential

import com.google.gson.annotations.SerializedName

data class ManageLockProgrammingPacketRequest(
    @SerializedName("PacketData")
    private val packetData: String
)
