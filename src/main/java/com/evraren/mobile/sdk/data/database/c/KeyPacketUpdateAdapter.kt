/*
 * Updates a keypackets row identified by its id from a KeyPacket entity, writing all five columns.
 * With OR REPLACE, if the new values break a uniqueness constraint held by another row, SQLite
 * deletes that other row and the update goes ahead.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.evraren.mobile.sdk.data.database.entity.KeyPacket

internal class KeyPacketUpdateAdapter(database: RoomDatabase) : EntityDeletionOrUpdateAdapter<KeyPacket>(database) {
    override fun createQuery(): String =
            "UPDATE OR REPLACE `keypackets` SET `lockgroup_id` = ?,`timestamp` = ?,`lnkey_id` = ?,`packetdata` = ?,`id` = ? WHERE `id` = ?"

    override fun bind(statement: SupportSQLiteStatement, value: KeyPacket) {
        if (value.lockGroupId == null) {
            statement.bindNull(1)
        } else {
            statement.bindString(1, value.lockGroupId!!)
        }
        if (value.timestamp == null) {
            statement.bindNull(2)
        } else {
            statement.bindString(2, value.timestamp!!)
        }
        if (value.lnKeyId == null) {
            statement.bindNull(3)
        } else {
            statement.bindString(3, value.lnKeyId!!)
        }
        if (value.packetData == null) {
            statement.bindNull(4)
        } else {
            statement.bindString(4, value.packetData!!)
        }
        // id is bound twice, as the SET value at 5 and the WHERE value at 6, so a row with id 7 is
        // rewritten as id 7 and keeps its key.
        if (value.id == null) {
            statement.bindNull(5)
        } else {
            statement.bindLong(5, value.id!!.toLong())
        }
        // Argument of the WHERE clause
        if (value.id == null) {
            statement.bindNull(6)
        } else {
            statement.bindLong(6, value.id!!.toLong())
        }
    }
}
