/*
 * Declares the Room database that keeps lock group data, packets, activation results and signing
 * keys in an encrypted file, together with a process-wide singleton accessor. Registered
 * migrations let Room bring any listed older schema up to version 8. Versions 1, 3 and 4 jump
 * straight to 5, and then 5 to 6, 6 to 7 and 7 to 8 run in sequence. Each migration writes its SQL
 * by hand, and the result must match the entities Room expects, because Room checks the schema
 * after migrating and fails the open on any mismatch. Room's generated code implements the two
 * abstract DAO getters.
 */
package com.evraren.mobile.sdk.data.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evraren.mobile.sdk.data.database.c.SdkDao
import com.evraren.mobile.sdk.data.database.c.VerifyDataDao
import net.sqlcipher.database.SupportFactory

abstract class IloqDatabase: RoomDatabase() {

    abstract fun verifyDataDao(): VerifyDataDao

    abstract fun sdkDao(): SdkDao

    companion object {

        private val lock = Any()
        @Volatile
        private var instance: IloqDatabase? = null

        /**
         * This is the path from version 1. Room picks the single migration that covers the widest
         * range, so this one creates all missing tables and adds all new columns in one step.
         */
        private val MIGRATION_1_5 =  object: Migration(1, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {

                database.execSQL(
                    "CREATE TABLE `keypackets` (`id` INTEGER PRIMARY KEY, `lockgroup_id` TEXT, `timestamp` TEXT, `lnkey_id` TEXT, `packetdata` TEXT)"
                )

                database.execSQL(
                    "CREATE TABLE `lockgroupprogrammingpackets` (`id` INTEGER PRIMARY KEY, `lockgroup_id` TEXT, `timestamp` TEXT, `packettype` TEXT, `packetdata` TEXT)"
                )

                // IF NOT EXISTS lets this statement succeed whether or not cachedprgpackets is
                // already present.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `cachedprgpackets` (`id` INTEGER PRIMARY KEY, `cachedtimestamp` TEXT, `cachedserial` TEXT, `cachedversion` INTEGER, `cachedpacketdata` TEXT, `lockgroup_id` TEXT, `requesttypemask` INTEGER, `llockId` TEXT)"
                )

                // Column names, types and NOT NULL flags must equal the entity definitions
                // exactly, because Room compares them once migration ends.
                database.execSQL(
                    "CREATE TABLE `verify_response` (`id` INTEGER PRIMARY KEY, `access_token` TEXT NOT NULL, `expires_in` INTEGER NOT NULL, `jwt_accountType` TEXT NOT NULL, `jwt_commonName` TEXT NOT NULL, `jwt_identifier` TEXT NOT NULL, `jwt_idLegalPerson` INTEGER NOT NULL, `token_type` TEXT NOT NULL, `authorizer_url` TEXT NOT NULL)"
                )

                database.execSQL(
                    "CREATE TABLE `user_info` (`id` INTEGER PRIMARY KEY, `common_name` TEXT NOT NULL, `id_account` INTEGER NOT NULL, `user_name` TEXT NOT NULL, `authorizer_url` TEXT NOT NULL)"
                )

                // id is declared NOT NULL here, unlike the other new tables, and Room's schema
                // check expects the entity to match that.
                database.execSQL(
                    "CREATE TABLE `signing_keys` (`id` INTEGER PRIMARY KEY NOT NULL, `public_key` TEXT NOT NULL, `private_key` TEXT NOT NULL)"
                )

                database.execSQL(
                    "ALTER TABLE ackstoserver ADD COLUMN lockgroup_id TEXT"
                )

                database.execSQL(
                    "ALTER TABLE messages ADD COLUMN lockgroup_id TEXT"
                )

                database.execSQL(
                    "ALTER TABLE cachedprgpackets ADD COLUMN lockgroup_id TEXT"
                )

                database.execSQL(
                    "ALTER TABLE cachedprgpackets ADD COLUMN requesttypemask INTEGER"
                )

                database.execSQL(
                    "ALTER TABLE cachedprgpackets ADD COLUMN llockId TEXT"
                )

                // Existing lockgroup rows get an empty string for authorizer_url and
                // activationCode rather than null.
                database.execSQL(
                    "ALTER TABLE lockgroup ADD COLUMN authorizer_url TEXT DEFAULT ''"
                )

                database.execSQL(
                    "ALTER TABLE lockgroup ADD COLUMN activationCode TEXT DEFAULT ''"
                )

                // SQLite needs a non-null default when a NOT NULL column is added to a table that
                // may hold rows, so every existing lock group starts at 0.
                database.execSQL(
                    "ALTER TABLE lockgroup ADD COLUMN set_as_favourite_at INTEGER NOT NULL DEFAULT '0'"
                )
            }
        }

        /**
         * Does the work of MIGRATION_1_5, minus the packet tables and minus the columns added to
         * ackstoserver, messages and cachedprgpackets.
         */
        private val MIGRATION_3_5 = object: Migration(3, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {

                database.execSQL(
                    "CREATE TABLE `verify_response` (`id` INTEGER PRIMARY KEY, `access_token` TEXT NOT NULL, `expires_in` INTEGER NOT NULL, `jwt_accountType` TEXT NOT NULL, `jwt_commonName` TEXT NOT NULL, `jwt_identifier` TEXT NOT NULL, `jwt_idLegalPerson` INTEGER NOT NULL, `token_type` TEXT NOT NULL, `authorizer_url` TEXT NOT NULL)"
                )

                database.execSQL(
                    "CREATE TABLE `user_info` (`id` INTEGER PRIMARY KEY, `common_name` TEXT NOT NULL, `id_account` INTEGER NOT NULL, `user_name` TEXT NOT NULL, `authorizer_url` TEXT NOT NULL)"
                )

                database.execSQL(
                    "CREATE TABLE `signing_keys` (`id` INTEGER PRIMARY KEY NOT NULL, `public_key` TEXT NOT NULL, `private_key` TEXT NOT NULL)"
                )

                database.execSQL(
                    "ALTER TABLE lockgroup ADD COLUMN authorizer_url TEXT DEFAULT ''"
                )

                database.execSQL(
                    "ALTER TABLE lockgroup ADD COLUMN activationCode TEXT DEFAULT ''"
                )

                database.execSQL(
                    "ALTER TABLE lockgroup ADD COLUMN set_as_favourite_at INTEGER NOT NULL DEFAULT '0'"
                )
            }
        }

        /**
         * The path from version 4 adds only set_as_favourite_at, with the same 0 default as the
         * other paths.
         */
        private val MIGRATION_4_5 = object: Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {

                database.execSQL("ALTER TABLE lockgroup ADD COLUMN set_as_favourite_at INTEGER NOT NULL DEFAULT '0'")

            }
        }

        /**
         * It is registered even though it is empty, so Room has a path from 5 to 6. The builder
         * sets no destructive fallback, so without it Room would throw when opening a version-5
         * file.
         */
        private val MIGRATION_5_6 = object: Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {

                // Every migration to 5 already added set_as_favourite_at, so the schema is unchanged.

            }
        }
        /**
         * Rebuilds lockgroup because SQLite's ALTER TABLE cannot change existing column
         * definitions. Rows are copied into a new table with the wanted schema, the old table is
         * dropped, and the copy is renamed.
         */
        private val MIGRATION_6_7 = object: Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {

                // set_as_favourite_at is NOT NULL and id is AUTOINCREMENT in the new definition;
                // the copy carries existing id values over, so row identities survive.
                database.execSQL("CREATE TABLE lock_group_backup (`fnkeyid` TEXT, `lockgroup_id` TEXT, `code` TEXT, `person_firstname` TEXT, `person_lastname` TEXT, `lg_name` TEXT, `lg_contact_person` TEXT, `lg_programming_admin` TEXT, `mepin_url` TEXT, `server_publickey` TEXT, `mgrserver_publickey` TEXT, `authorizer_url` TEXT, `set_as_favourite_at` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT, `activationCode` TEXT)")
                // The INSERT column list and the SELECT list must stay in the same order, since
                // values are matched by position, not by name.
                database.execSQL("INSERT INTO lock_group_backup (fnkeyid, lockgroup_id, code, person_firstname, person_lastname, lg_name, lg_contact_person, lg_programming_admin, mepin_url, server_publickey, mgrserver_publickey, authorizer_url, set_as_favourite_at, id, activationCode) SELECT fnkeyid, lockgroup_id, code, person_firstname, person_lastname, lg_name, lg_contact_person, lg_programming_admin, mepin_url, server_publickey, mgrserver_publickey, authorizer_url, set_as_favourite_at, id, activationCode FROM lockgroup")
                // The drop must come before the rename, or the name lockgroup would still be
                // taken.
                database.execSQL("DROP TABLE lockgroup")
                database.execSQL("ALTER TABLE lock_group_backup RENAME TO lockgroup")

            }
        }
        private val MIGRATION_7_8 = object: Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {

                // NOT NULL with an empty default keeps existing rows valid, and gives them an
                // empty lockgroup_id, the same value getSessionKey passes to getActivation as its
                // fallback.
                database.execSQL("ALTER TABLE user_info ADD COLUMN lockgroup_id TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE verify_response ADD COLUMN lockgroup_id TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Only the first call's arguments count; later calls return the cached instance. The
         * passphrase must be the same each run, or the encrypted file cannot be opened.
         */
        fun getInstance(context: Context, passPhrase: String, sqLiteDatabaseHook: CipherKeyHook): IloqDatabase {
            // The first check skips the lock once the database exists; the second check, inside
            // the lock, stops two racing threads from each building a database.
            return instance ?: synchronized(lock) { // To avoid thread conflicts
                // passPhrase goes to SQLCipher's SupportFactory as UTF-8 bytes along with the
                // hook, so every open of the file uses the encrypted helper. All six migrations
                // are registered together so Room can plan a path from any listed start version.
                instance ?: Room.databaseBuilder(
                    context,
                    IloqDatabase::class.java,
                    "iloqNfcDb"
                ).addMigrations(
                    MIGRATION_1_5,
                    MIGRATION_3_5,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8
                ).openHelperFactory(
                    SupportFactory(
                        passPhrase.toByteArray(Charsets.UTF_8),
                        sqLiteDatabaseHook
                    )
                ).build().also { instance = it }
            }
        }
    }
}
