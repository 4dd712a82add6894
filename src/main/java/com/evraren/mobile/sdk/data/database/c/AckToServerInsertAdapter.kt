/*
 * Inserts AckToServer rows into ackstoserver, binding each nullable field to its 1-based
 * placeholder and using NULL for absent values. Because of OR IGNORE, a row that hits a uniqueness
 * or key conflict is skipped instead of raising an error.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.evraren.mobile.sdk.data.database.entity.AckToServer

internal class AckToServerInsertAdapter(database: RoomDatabase) : EntityInsertionAdapter<AckToServer>(database) {
    override fun createQuery(): String =
            "INSERT OR IGNORE INTO `ackstoserver` (`timestamp`,`packettype`,`triedtosend`,`packetdata`,`lockgroup_id`,`id`) VALUES (?,?,?,?,?,?)"

    /**
     * Bind indexes follow the column list in createQuery, so adding or reordering a column there
     * needs the same change here.
     */
    override fun bind(statement: SupportSQLiteStatement, value: AckToServer) {
        if (value.timestamp == null) {
            statement.bindNull(1)
        } else {
            statement.bindString(1, value.timestamp!!)
        }
        if (value.packetType == null) {
            statement.bindNull(2)
        } else {
            statement.bindString(2, value.packetType!!)
        }
        if (value.triedToSend == null) {
            statement.bindNull(3)
        } else {
            statement.bindLong(3, value.triedToSend!!.toLong())
        }
        if (value.packetData == null) {
            statement.bindNull(4)
        } else {
            statement.bindString(4, value.packetData!!)
        }
        if (value.lockGroupId == null) {
            statement.bindNull(5)
        } else {
            statement.bindString(5, value.lockGroupId!!)
        }
        // A null id binds NULL, which lets SQLite assign a rowid if id is the integer primary key.
        if (value.id == null) {
            statement.bindNull(6)
        } else {
            statement.bindLong(6, value.id!!.toLong())
        }
    }
}
