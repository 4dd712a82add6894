package com.evraren.mobile.sdk.data.database.entity

data class CachedPrgPacket(
    val timeStamp: String?,
    val serialNumber: String?,
    val versionNumber: Int?,
    val packetData: String?,
    val lockGroupId: String?,
    val requestTypeMask: Int?,
    val lLockId: String?,
) {
    /**
     * Outside the constructor, so equals, hashCode and copy ignore it; copies start null.
     */
    var triedCount: Int? = null
}
