/*
 * Inserts KeyPacket entities into keypackets with OR IGNORE, so a conflicting row is skipped
 * rather than failing the insert. Fields bind to placeholders 1 to 5 in column-list order, with
 * nulls as SQL NULL.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.evraren.mobile.sdk.data.database.entity.KeyPacket

internal class KeyPacketInsertAdapter(database: RoomDatabase) : EntityInsertionAdapter<KeyPacket>(database) {
    override fun createQuery(): String =
            "INSERT OR IGNORE INTO `keypackets` (`lockgroup_id`,`timestamp`,`lnkey_id`,`packetdata`,`id`) VALUES (?,?,?,?,?)"

    /**
     * Strings go through bindString and only the id goes through bindLong; keep these index
     * numbers in step with createQuery when columns change.
     */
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
        if (value.id == null) {
            statement.bindNull(5)
        } else {
            statement.bindLong(5, value.id!!.toLong())
        }
    }
}
