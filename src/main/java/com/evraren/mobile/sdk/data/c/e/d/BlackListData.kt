/*
 * Holds a full block list with its version, an increment between two versions, a zone id and two
 * strings.
 */
package com.evraren.mobile.sdk.data.c.e.d

data class BlackListData(
    val lockTask: String,
    val fullBlockList: String,
    val fullBlockListVersion: Int,
    val blockListIncrement: String,
    val blockListIncrementVersionFrom: Int,
    val blockListIncrementVersionTo: Int,
    val blockListZoneId: Int,
    val logPacketRead: String
)
