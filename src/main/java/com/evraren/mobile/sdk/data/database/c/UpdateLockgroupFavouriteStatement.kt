/*
 * Reusable Room statement that sets set_as_favourite_at on lockgroup rows matching lockgroup_id.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

internal class UpdateLockgroupFavouriteStatement(database: RoomDatabase) :
    SharedSQLiteStatement(database) {

    /**
     * Index 1 binds set_as_favourite_at and index 2 binds lockgroup_id.
     */
    public override fun createQuery(): String =
        "UPDATE lockgroup SET set_as_favourite_at = ? WHERE lockgroup_id =?"
}
