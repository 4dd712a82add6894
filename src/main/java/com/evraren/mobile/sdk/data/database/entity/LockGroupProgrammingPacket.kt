/*
 * Holds a lock group's typed packet data; id is excluded from equals and copy.
 */
package com.evraren.mobile.sdk.data.database.entity

data class LockGroupProgrammingPacket(
    val lockGroupId: String?,
    val packetType: String?,
    val packetData: String?,
    val timestamp: String?
) {
    var id: Int? = null
}
