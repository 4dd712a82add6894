/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, not the real library (whose
 * native part cannot load on a desktop JVM). It wraps the androidx.sqlite framework database that
 * SupportFactory opens and does NOT encrypt. Only the members this project calls.
 */
package net.sqlcipher.database

import android.database.Cursor
import android.database.MatrixCursor
import androidx.sqlite.db.SupportSQLiteDatabase

class SQLiteDatabase(private val database: SupportSQLiteDatabase) : SupportSQLiteDatabase by database {

    /** Runs the statement as given. */
    fun rawExecSQL(sql: String) {
        database.execSQL(sql)
    }

    /**
     * PRAGMA cipher_migrate upgrades an older SQLCipher file format. Files opened through this
     * stand-in are plain SQLite, so there is never anything to migrate and it reports success (a
     * row holding 0) as SQLCipher does when no migration is needed. Other queries go to SQLite.
     */
    override fun query(query: String, bindArgs: Array<out Any?>): Cursor {
        if (query.trim().equals("PRAGMA cipher_migrate", ignoreCase = true)) {
            return MatrixCursor(arrayOf("cipher_migrate")).apply { addRow(arrayOf<Any>("0")) }
        }
        return database.query(query, bindArgs)
    }
}
