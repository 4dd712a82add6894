/*
 * Deletes a single cachedprgpackets row matched by its id when Room handles a CachedPrgPacket.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.evraren.mobile.sdk.data.database.entity.CachedPrgPacket

internal class CachedPrgPacketDeleteAdapter(database: RoomDatabase) : EntityDeletionOrUpdateAdapter<CachedPrgPacket>(database) {
    override fun createQuery(): String =
            "DELETE FROM `cachedprgpackets` WHERE `id` = ?"

    override fun bind(statement: SupportSQLiteStatement, value: CachedPrgPacket) {
        // With a null id the WHERE clause compares against NULL, which never matches, so nothing
        // is deleted.
        if (value.id == null) {
            statement.bindNull(1)
        } else {
            statement.bindLong(1, value.id!!.toLong())
        }
    }
}
