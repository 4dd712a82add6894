/*
 * Reusable DELETE that removes every lockgroupprogrammingpackets row whose lockgroup_id equals the
 * single bound parameter; a NULL parameter matches none.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

internal class LockGroupProgrammingPacketDeleteQuery(database: RoomDatabase) : SharedSQLiteStatement(database) {
    override fun createQuery(): String =
            "DELETE FROM lockgroupprogrammingpackets WHERE lockgroup_id = ?"
}
