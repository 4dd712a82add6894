/*
 * Rewrites a whole lockgroupprogrammingpackets row, selected by the entity's id, with the entity's
 * five field values. OR REPLACE resolves a uniqueness clash with another row by deleting that
 * other row before the update is applied.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.evraren.mobile.sdk.data.database.entity.LockGroupProgrammingPacket

internal class LockGroupProgrammingPacketUpdateAdapter(database: RoomDatabase) : EntityDeletionOrUpdateAdapter<LockGroupProgrammingPacket>(database) {
    override fun createQuery(): String =
            "UPDATE OR REPLACE `lockgroupprogrammingpackets` SET `lockgroup_id` = ?,`packettype` = ?,`packetdata` = ?,`timestamp` = ?,`id` = ? WHERE `id` = ?"

    override fun bind(statement: SupportSQLiteStatement, value: LockGroupProgrammingPacket) {
        if (value.lockGroupId == null) {
            statement.bindNull(1)
        } else {
            statement.bindString(1, value.lockGroupId!!)
        }
        if (value.packetType == null) {
            statement.bindNull(2)
        } else {
            statement.bindString(2, value.packetType!!)
        }
        if (value.packetData == null) {
            statement.bindNull(3)
        } else {
            statement.bindString(3, value.packetData!!)
        }
        if (value.timestamp == null) {
            statement.bindNull(4)
        } else {
            statement.bindString(4, value.timestamp!!)
        }
        // The same id is bound at 5 for SET and at 6 for WHERE; for id 12 the query sets id = 12
        // where id = 12, so the key does not move. A null id matches no row and changes nothing.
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
