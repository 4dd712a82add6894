/*
 * Updates a lockgroup row, found by its id, with every field of a LockGroup entity. It uses the
 * same fifteen-column order as LockGroupInsertAdapter and adds a sixteenth parameter for the WHERE
 * clause. Under OR REPLACE, if any new value clashes with a uniqueness constraint on another row,
 * SQLite deletes that other row instead of failing.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.evraren.mobile.sdk.data.database.entity.LockGroup

internal class LockGroupUpdateAdapter(database: RoomDatabase) : EntityDeletionOrUpdateAdapter<LockGroup>(database) {
    override fun createQuery(): String =
            "UPDATE OR REPLACE `lockgroup` SET `fnkeyid` = ?,`lockgroup_id` = ?,`code` = ?,`person_firstname` = ?,`person_lastname` = ?,`lg_name` = ?,`lg_contact_person` = ?,`lg_programming_admin` = ?,`mepin_url` = ?,`server_publickey` = ?,`mgrserver_publickey` = ?,`authorizer_url` = ?,`set_as_favourite_at` = ?,`id` = ?,`activationCode` = ? WHERE `id` = ?"

    /**
     * Indexes 1 to 15 mirror the SET list and 16 is the WHERE argument. Moving a column in
     * createQuery without renumbering would write values into the wrong columns, since most are
     * bound as text and SQLite's flexible typing accepts them.
     */
    override fun bind(statement: SupportSQLiteStatement, value: LockGroup) {
        if (value.fnKeyId == null) {
            statement.bindNull(1)
        } else {
            statement.bindString(1, value.fnKeyId!!)
        }
        if (value.lockGroupId == null) {
            statement.bindNull(2)
        } else {
            statement.bindString(2, value.lockGroupId!!)
        }
        if (value.code == null) {
            statement.bindNull(3)
        } else {
            statement.bindString(3, value.code!!)
        }
        if (value.personFirstName == null) {
            statement.bindNull(4)
        } else {
            statement.bindString(4, value.personFirstName!!)
        }
        if (value.personLastName == null) {
            statement.bindNull(5)
        } else {
            statement.bindString(5, value.personLastName!!)
        }
        if (value.lgName == null) {
            statement.bindNull(6)
        } else {
            statement.bindString(6, value.lgName!!)
        }
        if (value.lgContactPerson == null) {
            statement.bindNull(7)
        } else {
            statement.bindString(7, value.lgContactPerson!!)
        }
        if (value.lgProgrammingAdmin == null) {
            statement.bindNull(8)
        } else {
            statement.bindString(8, value.lgProgrammingAdmin!!)
        }
        if (value.mepinUrl == null) {
            statement.bindNull(9)
        } else {
            statement.bindString(9, value.mepinUrl!!)
        }
        if (value.serverPublicKey == null) {
            statement.bindNull(10)
        } else {
            statement.bindString(10, value.serverPublicKey!!)
        }
        if (value.mgrServerPublicKey == null) {
            statement.bindNull(11)
        } else {
            statement.bindString(11, value.mgrServerPublicKey!!)
        }
        if (value.authorizerUrl == null) {
            statement.bindNull(12)
        } else {
            statement.bindString(12, value.authorizerUrl!!)
        }
        // setAsFavouriteAt is written with no null check and widened by toLong, so the column
        // always holds a number, for example 0 rather than NULL.
        statement.bindLong(13, value.setAsFavouriteAt.toLong())
        // The id is set at index 14 to its own value, so the row keeps its key after the update.
        if (value.id == null) {
            statement.bindNull(14)
        } else {
            statement.bindLong(14, value.id!!.toLong())
        }
        if (value.activationCode == null) {
            statement.bindNull(15)
        } else {
            statement.bindString(15, value.activationCode!!)
        }
        // Argument of the WHERE clause
        if (value.id == null) {
            // A null id binds NULL to the WHERE clause, which matches nothing, so the update
            // touches no row.
            statement.bindNull(16)
        } else {
            statement.bindLong(16, value.id!!.toLong())
        }
    }
}
