/*
 * Inserts LockGroup entities into the lockgroup table, binding fifteen values in the order of the
 * column list. Nullable text fields become SQL NULL when absent, and OR IGNORE turns a conflicting
 * insert into a no-op rather than an error. The same column order, plus a trailing WHERE id,
 * appears in LockGroupUpdateAdapter, so a schema change needs edits in both.
 */
package com.evraren.mobile.sdk.data.database.c

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import com.evraren.mobile.sdk.data.database.entity.LockGroup

internal class LockGroupInsertAdapter(database: RoomDatabase) : EntityInsertionAdapter<LockGroup>(database) {
    override fun createQuery(): String =
            "INSERT OR IGNORE INTO `lockgroup` (`fnkeyid`,`lockgroup_id`,`code`,`person_firstname`,`person_lastname`,`lg_name`,`lg_contact_person`,`lg_programming_admin`,`mepin_url`,`server_publickey`,`mgrserver_publickey`,`authorizer_url`,`set_as_favourite_at`,`id`,`activationCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Placeholder numbers are 1-based and must match the column list; lockgroup_id is the second
     * column, for example, so it binds at index 2.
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
        // setAsFavouriteAt has no null branch because it is read as a non-null number and is
        // always written; it is widened with toLong for bindLong, so a value of 0 is stored as 0,
        // not NULL.
        statement.bindLong(13, value.setAsFavouriteAt.toLong())
        // id comes after set_as_favourite_at rather than last, so activationCode takes index 15; a
        // null id lets SQLite pick a rowid if id is the integer primary key.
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
    }
}
