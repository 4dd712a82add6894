/*
 * Holds a key packet's data and timestamp; id is excluded from equality.
 */
package com.evraren.mobile.sdk.data.database.entity

data class KeyPacket(
    val lockGroupId: String?,
    val timestamp: String?,
    val lnKeyId: String?,
    val packetData: String?
) {
    var id: Int? = null
}
