/*
 * Deletes a lockgroup row by id when Room handles a LockGroup entity; bind supplies the id as the
 * single parameter.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.evraren.mobile.sdk.data.database.entity.LockGroup

internal class LockGroupDeleteAdapter(database: RoomDatabase) : EntityDeletionOrUpdateAdapter<LockGroup>(database) {
    override fun createQuery(): String =
            "DELETE FROM `lockgroup` WHERE `id` = ?"

    override fun bind(statement: SupportSQLiteStatement, value: LockGroup) {
        // A null id binds NULL, and since `id = NULL` never matches, no row is deleted.
        if (value.id == null) {
            statement.bindNull(1)
        } else {
            statement.bindLong(1, value.id!!.toLong())
        }
    }
}
