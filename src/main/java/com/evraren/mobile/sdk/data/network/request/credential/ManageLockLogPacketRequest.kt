/*
 * Gson body pairing an integer LogType with a PacketData string, both sent as given.
 */
package com.evraren.mobile.sdk.data.network.request.credential

import com.google.gson.annotations.SerializedName

data class ManageLockLogPacketRequest(
    @SerializedName("LogType")
    private val logType: Int,

    @SerializedName("PacketData")
    private val packetData: String
)
