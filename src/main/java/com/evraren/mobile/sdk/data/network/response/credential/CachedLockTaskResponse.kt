/*
 * Gson model of one cached lock task, with lock serial number, packet data and LLock_ID, all
 * strings.
 */
package com.evraren.mobile.sdk.data.network.response.credential

import com.google.gson.annotations.SerializedName

internal data class CachedLockTaskResponse(
    @SerializedName("LockSerialNo") val lockSerialNumber: String,
    @SerializedName("PacketData") val packetData: String,
    @SerializedName("LLock_ID") val lLockId: String
)
