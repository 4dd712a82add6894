/*
 * Inserts admin messages into the messages table, binding timestamp, text, lock group id and id to
 * placeholders 1 to 4. OR IGNORE skips a row that would violate a constraint instead of throwing.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.evraren.mobile.sdk.data.database.entity.AdminMessage as Message

internal class MessageInsertAdapter(database: RoomDatabase) : EntityInsertionAdapter<Message>(database) {
    override fun createQuery(): String =
            "INSERT OR IGNORE INTO `messages` (`timestamp`,`message`,`lockgroup_id`,`id`) VALUES (?,?,?,?)"

    /**
     * Each nullable field binds NULL when absent; the id binds as an integer, and NULL there lets
     * SQLite assign one if id is the integer primary key.
     */
    override fun bind(statement: SupportSQLiteStatement, value: Message) {
        if (value.timeStamp == null) {
            statement.bindNull(1)
        } else {
            statement.bindString(1, value.timeStamp!!)
        }
        if (value.message == null) {
            statement.bindNull(2)
        } else {
            statement.bindString(2, value.message!!)
        }
        if (value.lockGroupId == null) {
            statement.bindNull(3)
        } else {
            statement.bindString(3, value.lockGroupId!!)
        }
        if (value.id == null) {
            statement.bindNull(4)
        } else {
            statement.bindLong(4, value.id!!.toLong())
        }
    }
}
