/*
 * Gson model holding packet data alongside its LNKey_ID string.
 */
package com.evraren.mobile.sdk.data.network.response.credential

import com.google.gson.annotations.SerializedName

internal data class KeyPacketResponse(
    @SerializedName("LNKey_ID") val lnKeyId: String,
    @SerializedName("PacketData") val packetData: String
)
