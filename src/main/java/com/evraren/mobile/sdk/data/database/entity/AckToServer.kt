/*
 * Holds one packet record with a send-attempt count; id stays outside equality.
 */
package com.evraren.mobile.sdk.data.database.entity

data class AckToServer(
    val timestamp: String?,
    val packetType: String?,
    val triedToSend: Int?,
    val packetData: String?,
    val lockGroupId: String?
) {
    var id: Int? = null
}
