/*
 * Reusable UPDATE on cachedprgpackets: parameters 1 to 3 set packet data, llockId and timestamp,
 * and parameters 4 and 5 select rows by cachedserial and lockgroup_id, which may match several
 * rows or none.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

internal class CachedPrgPacketDataUpdateQuery(database: RoomDatabase) : SharedSQLiteStatement(database) {
    override fun createQuery(): String =
            "UPDATE cachedprgpackets SET cachedpacketdata = ?, llockId= ?, cachedtimestamp= ? WHERE cachedserial =? and lockgroup_id= ?"
}
