/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SupportFactory, not the real library (whose
 * native part cannot load on a desktop JVM). It hands opening on to androidx.sqlite's
 * FrameworkSQLiteOpenHelperFactory and calls the hook around opening as SQLCipher does, but it
 * does NOT encrypt: the passphrase is accepted and not used, and the file is plain SQLite.
 */
package net.sqlcipher.database

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportFactory(
    @Suppress("UNUSED_PARAMETER") passphrase: ByteArray,
    private val hook: SQLiteDatabaseHook?
) : SupportSQLiteOpenHelper.Factory {

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(HookCallback(configuration.callback, hook))
                .noBackupDirectory(configuration.useNoBackupDirectory)
                .allowDataLossOnRecovery(configuration.allowDataLossOnRecovery)
                .build()
        )

    /**
     * SQLCipher calls preKey, applies the key and calls postKey on each connection it opens,
     * before the open helper configures, creates, upgrades or opens the database.
     */
    private class HookCallback(
        private val callback: SupportSQLiteOpenHelper.Callback,
        private val hook: SQLiteDatabaseHook?
    ) : SupportSQLiteOpenHelper.Callback(callback.version) {

        override fun onConfigure(db: SupportSQLiteDatabase) {
            val database = SQLiteDatabase(db)
            hook?.preKey(database)
            // SQLCipher would run PRAGMA key here; this stand-in does not encrypt.
            hook?.postKey(database)
            callback.onConfigure(db)
        }

        override fun onCreate(db: SupportSQLiteDatabase) = callback.onCreate(db)

        override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
            callback.onUpgrade(db, oldVersion, newVersion)

        override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) =
            callback.onDowngrade(db, oldVersion, newVersion)

        override fun onOpen(db: SupportSQLiteDatabase) = callback.onOpen(db)

        override fun onCorruption(db: SupportSQLiteDatabase) = callback.onCorruption(db)
    }
}
