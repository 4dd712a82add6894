/*
 * Builds the SQLite open helper for the app's Room database and hands out its two DAOs.
 * createOpenHelper wraps a delegate whose create, drop and validate callbacks all read the
 * companion's CREATE_TABLES and SCHEMA. A table change must therefore land in both lists. The keys
 * of SCHEMA also drive the invalidation tracker and clearAllTables, so a table missing from SCHEMA
 * is neither tracked nor cleared.
 */
package com.evraren.mobile.sdk.data.database

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.evraren.mobile.sdk.data.database.c.SdkDao
import com.evraren.mobile.sdk.data.database.c.SdkDaoImpl
import com.evraren.mobile.sdk.data.database.c.VerifyDataDao
import com.evraren.mobile.sdk.data.database.c.VerifyDataDaoImpl

/**
 * The IloqDatabase implementation Room's databaseBuilder looks up by name, written in the form
 * Room's compiler gives it. Schema version 8, the tables created exactly as the migrations of
 * IloqDatabase leave them. Migrations run through RoomOpenHelper, which validates the result
 * against these tables and writes the identity hash.
 */
@Suppress("ClassName")
class IloqDatabase_Impl : IloqDatabase() {

    /**
     * Built on the first call of sdkDao() and reused afterwards. Kotlin's default lazy is
     * synchronized, so concurrent first calls still share one instance.
     */
    private val sdkDao: SdkDao by lazy { SdkDaoImpl(this) }

    /**
     * Same lazy, single-instance rule as sdkDao.
     */
    private val verifyDataDao: VerifyDataDao by lazy { VerifyDataDaoImpl(this) }

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // VERSION tells RoomOpenHelper when migrations apply, and IDENTITY_HASH is checked against
        // the hash stored in the database file.
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(VERSION) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                // The statements run in list order. Because each uses IF NOT EXISTS, a table that
                // is already present is left untouched.
                for (sql in CREATE_TABLES) {
                    db.execSQL(sql)
                }
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                // Drops go by SCHEMA keys rather than CREATE_TABLES, so the two lists must name
                // the same tables for a drop and recreate to end up complete.
                for (table in SCHEMA.keys) {
                    db.execSQL("DROP TABLE IF EXISTS `$table`")
                }
            }

            // No seed rows and no migration hooks, so a new database starts with empty tables.
            override fun onCreate(db: SupportSQLiteDatabase) {
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                // Runs on every open so that observed queries learn of later writes.
                internalInitInvalidationTracker(db)
            }

            override fun onPreMigrate(db: SupportSQLiteDatabase) {
            }

            override fun onPostMigrate(db: SupportSQLiteDatabase) {
            }

            // Tables are checked in SCHEMA order and the check stops at the first mismatch. The
            // message names that table and prints both descriptions.
            override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
                for ((table, columns) in SCHEMA) {
                    // Columns are keyed by name, so the comparison does not depend on list order.
                    // For example, ackstoserver lists triedtosend last here, while the SQL puts it
                    // fourth.
                    val expected = TableInfo(table, columns.associateBy { it.name }, HashSet(), HashSet())
                    val existing = TableInfo.read(db, table)
                    if (expected != existing) {
                        return RoomOpenHelper.ValidationResult(false,
                            "$table.\n Expected:\n$expected\n Found:\n$existing")
                    }
                }
                return RoomOpenHelper.ValidationResult(true, null)
            }
        }, IDENTITY_HASH)
        // Keeps the caller's database name but installs the Room callback, so that creation,
        // upgrades and validation all pass through the delegate above.
        val configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(callback)
            .build()
        // A configuration without a helper factory fails here with a NullPointerException.
        return config.sqliteOpenHelperFactory!!.create(configuration)
    }

    /**
     * No shadow tables and no views. Every table in SCHEMA can be observed.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, HashMap(0), HashMap(0), *SCHEMA.keys.toTypedArray())

    override fun clearAllTables() {
        // false is passed because none of these tables declare foreign keys.
        performClear(false, *SCHEMA.keys.toTypedArray())
    }

    override fun sdkDao(): SdkDao = sdkDao

    override fun verifyDataDao(): VerifyDataDao = verifyDataDao

    private companion object {
        /**
         * When the schema changes, this must change together with CREATE_TABLES, SCHEMA and
         * IDENTITY_HASH.
         */
        const val VERSION = 8

        /** MD5 of CREATE_TABLES joined by newlines. */
        const val IDENTITY_HASH = "013a882f45e181ab2160ad50bdf61786"

        /**
         * The types, NOT NULL flags and key of each column must match its SCHEMA entry. For
         * example, signing_keys declares id INTEGER PRIMARY KEY NOT NULL, which is why its key()
         * takes notNull = true while every other table uses the default false.
         */
        val CREATE_TABLES = listOf(
            "CREATE TABLE IF NOT EXISTS `lockgroup` (`fnkeyid` TEXT, `lockgroup_id` TEXT, `code` TEXT, `person_firstname` TEXT, `person_lastname` TEXT, `lg_name` TEXT, `lg_contact_person` TEXT, `lg_programming_admin` TEXT, `mepin_url` TEXT, `server_publickey` TEXT, `mgrserver_publickey` TEXT, `authorizer_url` TEXT, `set_as_favourite_at` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT, `activationCode` TEXT)",
            "CREATE TABLE IF NOT EXISTS `keypackets` (`id` INTEGER PRIMARY KEY, `lockgroup_id` TEXT, `timestamp` TEXT, `lnkey_id` TEXT, `packetdata` TEXT)",
            "CREATE TABLE IF NOT EXISTS `messages` (`timestamp` TEXT, `message` TEXT, `lockgroup_id` TEXT, `id` INTEGER PRIMARY KEY)",
            "CREATE TABLE IF NOT EXISTS `ackstoserver` (`timestamp` TEXT, `packettype` TEXT, `triedtosend` INTEGER, `packetdata` TEXT, `lockgroup_id` TEXT, `id` INTEGER PRIMARY KEY)",
            "CREATE TABLE IF NOT EXISTS `lockgroupprogrammingpackets` (`id` INTEGER PRIMARY KEY, `lockgroup_id` TEXT, `timestamp` TEXT, `packettype` TEXT, `packetdata` TEXT)",
            "CREATE TABLE IF NOT EXISTS `cachedprgpackets` (`id` INTEGER PRIMARY KEY, `cachedtimestamp` TEXT, `cachedserial` TEXT, `cachedversion` INTEGER, `cachedpacketdata` TEXT, `lockgroup_id` TEXT, `requesttypemask` INTEGER, `llockId` TEXT)",
            "CREATE TABLE IF NOT EXISTS `verify_response` (`id` INTEGER PRIMARY KEY, `access_token` TEXT NOT NULL, `expires_in` INTEGER NOT NULL, `jwt_accountType` TEXT NOT NULL, `jwt_commonName` TEXT NOT NULL, `jwt_identifier` TEXT NOT NULL, `jwt_idLegalPerson` INTEGER NOT NULL, `token_type` TEXT NOT NULL, `authorizer_url` TEXT NOT NULL, `lockgroup_id` TEXT NOT NULL DEFAULT '')",
            "CREATE TABLE IF NOT EXISTS `user_info` (`id` INTEGER PRIMARY KEY, `common_name` TEXT NOT NULL, `id_account` INTEGER NOT NULL, `user_name` TEXT NOT NULL, `authorizer_url` TEXT NOT NULL, `lockgroup_id` TEXT NOT NULL DEFAULT '')",
            "CREATE TABLE IF NOT EXISTS `signing_keys` (`id` INTEGER PRIMARY KEY NOT NULL, `public_key` TEXT NOT NULL, `private_key` TEXT NOT NULL)"
        )

        /** Column name, type, NOT NULL and primary key position of each table above. */
        val SCHEMA: Map<String, List<TableInfo.Column>> = linkedMapOf(
            "lockgroup" to texts("fnkeyid", "lockgroup_id", "code", "person_firstname", "person_lastname", "lg_name",
                "lg_contact_person", "lg_programming_admin", "mepin_url", "server_publickey", "mgrserver_publickey",
                "authorizer_url", "activationCode") + column("set_as_favourite_at", "INTEGER", true) + key(),
            "keypackets" to texts("lockgroup_id", "timestamp", "lnkey_id", "packetdata") + key(),
            "messages" to texts("timestamp", "message", "lockgroup_id") + key(),
            "ackstoserver" to texts("timestamp", "packettype", "packetdata", "lockgroup_id") +
                column("triedtosend", "INTEGER", false) + key(),
            "lockgroupprogrammingpackets" to texts("lockgroup_id", "timestamp", "packettype", "packetdata") + key(),
            "cachedprgpackets" to texts("cachedtimestamp", "cachedserial", "cachedpacketdata", "lockgroup_id", "llockId") +
                column("cachedversion", "INTEGER", false) + column("requesttypemask", "INTEGER", false) + key(),
            "verify_response" to texts("access_token", "jwt_accountType", "jwt_commonName", "jwt_identifier", "token_type",
                "authorizer_url", "lockgroup_id", notNull = true) + column("expires_in", "INTEGER", true) +
                column("jwt_idLegalPerson", "INTEGER", true) + key(),
            "user_info" to texts("common_name", "user_name", "authorizer_url", "lockgroup_id", notNull = true) +
                column("id_account", "INTEGER", true) + key(),
            "signing_keys" to texts("public_key", "private_key", notNull = true) + key(notNull = true)
        )

        /**
         * A primaryKeyPosition of 0 marks a column that is not part of the primary key.
         */
        fun column(name: String, type: String, notNull: Boolean, primaryKeyPosition: Int = 0) =
            TableInfo.Column(name, type, notNull, primaryKeyPosition, null, TableInfo.CREATED_FROM_ENTITY)

        /**
         * Returns a list, so a table's column groups can be joined with +. All names in one call
         * share the same notNull flag.
         */
        fun texts(vararg names: String, notNull: Boolean = false) = names.map { column(it, "TEXT", notNull) }

        /**
         * In every table, id is the first and only column of the primary key.
         */
        fun key(notNull: Boolean = false) = column("id", "INTEGER", notNull, 1)
    }
}
