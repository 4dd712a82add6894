/*
 * Inserts CachedPrgPacket entities into cachedprgpackets, mapping eight fields in column-list
 * order to placeholders 1 to 8. Null fields become SQL NULL, and OR IGNORE drops any row whose
 * insert would break a constraint, without throwing.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.evraren.mobile.sdk.data.database.entity.CachedPrgPacket

internal class CachedPrgPacketInsertAdapter(database: RoomDatabase) : EntityInsertionAdapter<CachedPrgPacket>(database) {
    override fun createQuery(): String =
            "INSERT OR IGNORE INTO `cachedprgpackets` (`cachedtimestamp`,`cachedserial`,`cachedversion`,`cachedpacketdata`,`lockgroup_id`,`requesttypemask`,`llockId`,`id`) VALUES (?,?,?,?,?,?,?,?)"

    /**
     * Each branch checks for null first because SupportSQLiteStatement has separate bind calls for
     * NULL, text and integer values.
     */
    override fun bind(statement: SupportSQLiteStatement, value: CachedPrgPacket) {
        if (value.cachedTimestamp == null) {
            statement.bindNull(1)
        } else {
            statement.bindString(1, value.cachedTimestamp!!)
        }
        if (value.cachedSerial == null) {
            statement.bindNull(2)
        } else {
            statement.bindString(2, value.cachedSerial!!)
        }
        // Version and request type mask are stored as integers and widened with toLong because
        // bindLong takes a Long; a version of 3 is bound as 3L.
        if (value.cachedVersion == null) {
            statement.bindNull(3)
        } else {
            statement.bindLong(3, value.cachedVersion!!.toLong())
        }
        if (value.cachedPacketData == null) {
            statement.bindNull(4)
        } else {
            statement.bindString(4, value.cachedPacketData!!)
        }
        if (value.lockGroupId == null) {
            statement.bindNull(5)
        } else {
            statement.bindString(5, value.lockGroupId!!)
        }
        if (value.requestTypeMask == null) {
            statement.bindNull(6)
        } else {
            statement.bindLong(6, value.requestTypeMask!!.toLong())
        }
        if (value.lLockId == null) {
            statement.bindNull(7)
        } else {
            statement.bindString(7, value.lLockId!!)
        }
        // id is bound last to match its last place in the column list; NULL lets SQLite pick a
        // rowid if id is the integer primary key.
        if (value.id == null) {
            statement.bindNull(8)
        } else {
            statement.bindLong(8, value.id!!.toLong())
        }
    }
}
