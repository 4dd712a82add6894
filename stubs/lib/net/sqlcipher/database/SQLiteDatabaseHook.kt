/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook, not the real library (whose
 * native part cannot load on a desktop JVM). Only the members this project calls.
 */
package net.sqlcipher.database

/**
 * Called around keying a database as it opens: preKey before the key would be applied, postKey
 * after. This stand-in applies no key (see SupportFactory).
 */
interface SQLiteDatabaseHook {
    fun preKey(database: SQLiteDatabase)

    fun postKey(database: SQLiteDatabase)
}
