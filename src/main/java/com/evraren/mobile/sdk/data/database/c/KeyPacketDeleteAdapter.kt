/*
 * Deletes a keypackets row by id for a KeyPacket entity, binding the id as the only parameter.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.evraren.mobile.sdk.data.database.entity.KeyPacket

internal class KeyPacketDeleteAdapter(database: RoomDatabase) : EntityDeletionOrUpdateAdapter<KeyPacket>(database) {
    override fun createQuery(): String =
            "DELETE FROM `keypackets` WHERE `id` = ?"

    override fun bind(statement: SupportSQLiteStatement, value: KeyPacket) {
        // A null id makes the condition `id = NULL`, which SQL never treats as true, so no row is
        // removed.
        if (value.id == null) {
            statement.bindNull(1)
        } else {
            statement.bindLong(1, value.id!!.toLong())
        }
    }
}
