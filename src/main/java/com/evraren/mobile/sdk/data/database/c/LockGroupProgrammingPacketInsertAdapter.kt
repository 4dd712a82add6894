/*
 * Inserts LockGroupProgrammingPacket entities into lockgroupprogrammingpackets, binding five
 * fields in column-list order to placeholders 1 to 5. With OR IGNORE, a row that would break a
 * constraint is dropped without an exception.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.evraren.mobile.sdk.data.database.entity.LockGroupProgrammingPacket

internal class LockGroupProgrammingPacketInsertAdapter(database: RoomDatabase) : EntityInsertionAdapter<LockGroupProgrammingPacket>(database) {
    override fun createQuery(): String =
            "INSERT OR IGNORE INTO `lockgroupprogrammingpackets` (`lockgroup_id`,`packettype`,`packetdata`,`timestamp`,`id`) VALUES (?,?,?,?,?)"

    /**
     * Each field gets bindNull when absent and bindString otherwise, and only id goes through
     * bindLong. Changing the column list in createQuery means renumbering these indexes.
     */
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
        // A null id lets SQLite assign one if id is the integer primary key.
        if (value.id == null) {
            statement.bindNull(5)
        } else {
            statement.bindLong(5, value.id!!.toLong())
        }
    }
}
