/*
 * Holds immutable identifiers, version numbers and flags; the data class supplies equals, hashCode
 * and copy.
 */
package com.evraren.mobile.sdk.data.c.e.d

data class MutualDataResponse(
    val lockGroupId: String,
    val mcuManuInfo: String,
    val openingHex: String,
    val lockDaylightVersion: Int,
    val lockSwVersion: Long,
    val blockListVersion: Int,
    val phoneKeyZone: Int,
    val onlineCheckNeeded: Int,
    val lockingSystemIdOk: Boolean
)
