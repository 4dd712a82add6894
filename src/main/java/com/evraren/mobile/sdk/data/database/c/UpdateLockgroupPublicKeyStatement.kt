/*
 * Reusable Room statement that writes server_publickey on lockgroup rows matched by id, not
 * lockgroup_id.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

internal class UpdateLockgroupPublicKeyStatement(database: RoomDatabase) :
    SharedSQLiteStatement(database) {

    /**
     * Index 1 binds the key value and index 2 binds the id.
     */
    public override fun createQuery(): String =
        "UPDATE lockgroup SET server_publickey = ? WHERE id =?"
}
