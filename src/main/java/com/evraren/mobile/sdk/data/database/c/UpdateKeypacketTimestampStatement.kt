/*
 * Reusable Room statement that updates the timestamp of keypackets rows whose id matches.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

internal class UpdateKeypacketTimestampStatement(database: RoomDatabase) :
    SharedSQLiteStatement(database) {

    /**
     * Placeholders bind in order, with the timestamp at index 1 and the id at index 2.
     */
    public override fun createQuery(): String = "UPDATE keypackets SET timestamp = ? WHERE id =?"
}
