/*
 * Reusable UPDATE that stores a new authorizer_url (parameter 1) on the lockgroup row whose id is
 * parameter 2.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

internal class LockGroupAuthorizerUrlUpdateQuery(database: RoomDatabase) : SharedSQLiteStatement(database) {
    override fun createQuery(): String =
            "UPDATE lockgroup SET authorizer_url = ? WHERE id =?"
}
