package com.evraren.mobile.sdk.data.network.response.credential

import com.google.gson.annotations.SerializedName

/**
 * Gson model listing lock programming packets; the blacklist packet id is typed nullable, so
 * callers must handle null.
 */
internal data class LockGroupProgrammingPacketResponse(
    @SerializedName("PacketList") val packetList: ArrayList<LockProgrammingPacketResponse>,
    @SerializedName("BlacklistPacket_ID") val blackListPacketId: String?
)
