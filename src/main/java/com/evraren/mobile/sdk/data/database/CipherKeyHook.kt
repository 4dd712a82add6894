package com.evraren.mobile.sdk.data.database

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

class CipherKeyHook (private val context: Context) : SQLiteDatabaseHook {

    /**
     * Nothing runs before the key is applied.
     */
    override fun preKey(sqLiteDatabase: SQLiteDatabase) {

    }

    override fun postKey(database: SQLiteDatabase) {
        val cipherLicense = "PRAGMA cipher_license='YOUR_SQLCIPHER_LICENSE';"
        database.rawExecSQL(cipherLicense)
        // Each database path is its own boolean key in this preference file.
        val sharedPreferences = context.getSharedPreferences("iloqSettings", Context.MODE_PRIVATE)
        val databasePath = database.path
        // Run cipher_migrate once per database path; remember it only when the migration reports success (0)
        if (!sharedPreferences.getBoolean(databasePath, false)) {
            val migrationQuery = "PRAGMA cipher_migrate"
            val cursor = (database as SupportSQLiteDatabase).query(migrationQuery, emptyArray<String>())
            val result = if (cursor != null) {
                cursor.moveToFirst()
                val value = cursor.getString(0)
                cursor.close()
                value
            } else {
                ""
            }
            // A null cursor gives an empty string, for which toInt throws NumberFormatException,
            // so the flag stays unset.
            val status = result.toInt()
            if (status == 0) {
                sharedPreferences.edit().putBoolean(databasePath, true).apply()
            }
        }
    }
}
