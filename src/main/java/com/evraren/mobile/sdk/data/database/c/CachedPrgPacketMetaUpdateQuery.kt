/*
 * Reusable UPDATE on cachedprgpackets that refreshes timestamp, version and request type mask
 * (parameters 1 to 3) for rows matching cachedserial and lockgroup_id (parameters 4 and 5),
 * leaving packet data untouched.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

internal class CachedPrgPacketMetaUpdateQuery(database: RoomDatabase) : SharedSQLiteStatement(database) {
    override fun createQuery(): String =
            "UPDATE cachedprgpackets SET cachedtimestamp= ?, cachedversion= ?, requesttypemask= ? WHERE cachedserial =? and lockgroup_id= ?"
}
