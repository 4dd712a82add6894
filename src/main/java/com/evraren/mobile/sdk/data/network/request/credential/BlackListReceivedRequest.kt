/*
 * Gson body that sends a single blacklist packet ID under BlacklistPacket_ID.
 */
package com.evraren.mobile.sdk.data.network.request.credential

import com.google.gson.annotations.SerializedName

data class BlackListReceivedRequest(
    @SerializedName("BlacklistPacket_ID") // Id of the packet
    private val blackListPacketId: String
)
