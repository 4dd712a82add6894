/*
 * Holds cached packet data with serial, version and type mask; id sits outside equals and copy.
 */
package com.evraren.mobile.sdk.data.database.entity

data class CachedPrgPacket(
    val cachedTimestamp: String?,
    val cachedSerial: String?,
    val cachedVersion: Int?,
    val cachedPacketData: String?,
    val lockGroupId: String?,
    val requestTypeMask: Int?,
    val lLockId: String?,
) {
    var id: Int? = null
}
