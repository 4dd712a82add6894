/*
 * Reusable Room statement that deletes every row in messages and binds no arguments.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

internal class DeleteMessagesStatement(database: RoomDatabase) : SharedSQLiteStatement(database) {

    public override fun createQuery(): String = "DELETE FROM messages"
}
