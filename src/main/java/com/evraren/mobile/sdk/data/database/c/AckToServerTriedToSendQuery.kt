/*
 * Holds a reusable UPDATE that sets triedtosend (parameter 1) on the ackstoserver row whose id is
 * parameter 2.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

internal class AckToServerTriedToSendQuery(database: RoomDatabase) : SharedSQLiteStatement(database) {
    override fun createQuery(): String =
            "UPDATE ackstoserver SET triedtosend = ? WHERE id =?"
}
