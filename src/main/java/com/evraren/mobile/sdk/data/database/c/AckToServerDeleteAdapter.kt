/*
 * Deletes one ackstoserver row matched by primary id for an AckToServer entity, with the id bound
 * as the only parameter.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.evraren.mobile.sdk.data.database.entity.AckToServer

internal class AckToServerDeleteAdapter(database: RoomDatabase) : EntityDeletionOrUpdateAdapter<AckToServer>(database) {
    override fun createQuery(): String =
            "DELETE FROM `ackstoserver` WHERE `id` = ?"

    override fun bind(statement: SupportSQLiteStatement, value: AckToServer) {
        // A null id binds NULL, and `id = NULL` is never true in SQL, so the delete then removes
        // no row.
        if (value.id == null) {
            statement.bindNull(1)
        } else {
            statement.bindLong(1, value.id!!.toLong())
        }
    }
}
