/*
 * Exercises the database that IloqDatabase.getInstance opens with the passphrase "pass" and a
 * CipherKeyHook. One test stores and reads rows on a fresh file. One migrates a hand-built version
 * 5 file and checks that its rows survive. One checks which SdkDao upserts replace rows and how
 * deletes remove them. One checks the ack try counter. setUp and tearDown both call
 * InitializedSdk.reset(), so each test starts and ends with it reset.
 */
package com.evraren.mobile.sdk.data.database

import android.content.Context
import com.evraren.mobile.sdk.data.InitializedSdk
import com.evraren.mobile.sdk.data.onIo
import com.evraren.mobile.sdk.data.database.c.SdkDao
import com.evraren.mobile.sdk.data.database.entity.AckToServer
import com.evraren.mobile.sdk.data.database.entity.AdminMessage
import com.evraren.mobile.sdk.data.database.entity.CachedPrgPacket
import com.evraren.mobile.sdk.data.database.entity.KeyPacket
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.database.entity.LockGroupProgrammingPacket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IloqDatabaseTest {

    private lateinit var context: Context

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        // Reset before the test as well as after, whatever ran earlier in the same process.
        InitializedSdk.reset()
    }

    @After
    fun tearDown() {
        InitializedSdk.reset()
    }

    @Test
    fun freshDatabaseHoldsLockGroupKeyPacketAndAdminMessage() {
        // A fresh database, so the exact checks in assertOneOfEach see only the rows stored here.
        val dao = open()
        onIo { storeOneOfEach(dao, "lg-1") }

        onIo { assertOneOfEach(dao, "lg-1") }
    }

    @Test
    fun databaseAtVersion5IsMigratedTo8AndKeepsItsRows() {
        // Builds the old file at the path of the name "iloqNfcDb" before open(), so getInstance
        // finds it. mkdirs makes sure the parent folder exists for openOrCreateDatabase.
        val file = context.getDatabasePath("iloqNfcDb").also { it.parentFile!!.mkdirs() }
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            V5_SCHEMA.forEach { db.execSQL(it) }
            // Columns left out take their table defaults, for example set_as_favourite_at 0, which
            // is checked after the migration.
            db.execSQL("INSERT INTO lockgroup (lockgroup_id, lg_name, authorizer_url) VALUES ('lg-old', 'Old', 'https://a/')")
            db.execSQL("INSERT INTO keypackets (lockgroup_id, timestamp, lnkey_id, packetdata) VALUES ('lg-old', '1', 'k', 'AB')")
            db.execSQL("INSERT INTO messages (timestamp, message, lockgroup_id) VALUES ('2', 'old message', 'lg-old')")
            // Sets the SQLite user_version to 5, the version the migration starts from.
            db.version = 5
        }
        val dao = open()

        onIo {
            assertEquals("Old", dao.getLockGroupById("lg-old")!!.lgName)
            // 0 comes from the column default in the version 5 table.
            assertEquals(0, dao.getLockGroupById("lg-old")!!.setAsFavouriteAt)
            assertEquals("AB", dao.getKeyPacketByLockGroupId("lg-old")!!.packetData)
            assertEquals(listOf("old message"), dao.getAllMessages().map { it.message })
            // Removes the old message, because assertOneOfEach expects exactly one message in the
            // table.
            dao.deleteAllMessages()
            storeOneOfEach(dao, "lg-new")
            assertOneOfEach(dao, "lg-new")
        }
    }

    @Test
    fun upsertsKeepOneRowPerKeyAndDeletesRemoveIt() {
        val dao = open()
        onIo {
            dao.upsertLockGroup(lockGroup("lg-1", "First"))
            // Same lock group id, so this row replaces the first one, including the activation
            // code set here.
            dao.upsertLockGroup(lockGroup("lg-1", "Second").apply { activationCode = "123" })
            dao.upsertKeyPacket(KeyPacket("lg-1", "1", "k1", "AA"))
            // Same lock group, so one row remains and it holds the second packet "BB".
            dao.upsertKeyPacket(KeyPacket("lg-1", "2", "k1", "BB"))
            dao.upsertLockGroupProgrammingPacket(LockGroupProgrammingPacket("lg-1", "t", "P1", "1"))
            // Same lock group again; the packet type "u" replaces "t".
            dao.upsertLockGroupProgrammingPacket(LockGroupProgrammingPacket("lg-1", "u", "P1", "2"))
            dao.upsertCachedPrgPacket(CachedPrgPacket("1", "S1", 1, "D1", "lg-1", 1, "L1"))
            // Same serial S1 and lock group lg-1 as the first cached packet.
            dao.upsertCachedPrgPacket(CachedPrgPacket("2", "S1", 2, "D2", "lg-1", 4, "L2"))

            assertEquals(listOf("Second"), dao.getAllLockGroups().map { it.lgName })
            assertEquals("123", dao.getLockGroupById("lg-1")!!.activationCode)
            assertEquals(1, dao.countKeyPackets("lg-1"))
            assertEquals("BB", dao.getKeyPacketByLockGroupId("lg-1")!!.packetData)
            assertEquals(listOf("u"), dao.getLockGroupProgrammingPacketsByLockGroupId("lg-1").map { it.packetType })
            // The second cached packet only refreshes timestamp, version and mask of the stored row.
            val cached = dao.getCachedPrgPacketsByLockGroupId("lg-1").single()
            assertEquals(listOf("2", 2, 4, "D1"), listOf(cached.cachedTimestamp, cached.cachedVersion,
                cached.requestTypeMask, cached.cachedPacketData))

            dao.deleteKeyPacketByLockGroupId("lg-1")
            dao.deleteLockGroupById("lg-1")
            // The cached packet is deleted by its serial and lock group.
            dao.deleteCachedPrgPacket("S1", "lg-1")
            dao.deleteLockGroupProgrammingPackets("lg-1")
            assertNull(dao.getKeyPacketByLockGroupId("lg-1"))
            assertEquals(0, dao.countLockGroups("lg-1"))
            assertNull(dao.getCachedPrgPacket("S1", "lg-1"))
            assertEquals(0, dao.getLockGroupProgrammingPacketsByLockGroupId("lg-1").size)
        }
    }

    @Test
    fun ackTriesAreCountedAndSentAcksDeleted() {
        val dao = open()
        onIo {
            dao.insertAckToServer(AckToServer("1", "log", 0, "AA", "lg-1"))
            val stored = dao.getAckToServerByLockGroupId("lg-1").single()
            // The id is set on insert, and the counter is raised from 0 to 1 through that id.
            dao.updateAckTriedToSend(stored.triedToSend!! + 1, stored.id!!)
            assertEquals(1, dao.getAckToServerByLockGroupId("lg-1").single().triedToSend)

            // Deletes the row read back from the table, with its id.
            dao.deleteAckToServer(stored)
            assertEquals(0, dao.countAckToServer())
        }
    }

    /**
     * Every call uses the same name, passphrase and hook, so the migration test's second step
     * opens the file it wrote.
     */
    private fun open(): SdkDao = IloqDatabase.getInstance(context, "pass", CipherKeyHook(context)).sdkDao()

    private fun storeOneOfEach(dao: SdkDao, lockGroupId: String) {
        dao.upsertLockGroup(lockGroup(lockGroupId, "Group"))
        dao.upsertKeyPacket(KeyPacket(lockGroupId, "10", "key", "CAFE"))
        dao.insertMessage(AdminMessage("11", "hello", lockGroupId))
    }

    private fun assertOneOfEach(dao: SdkDao, lockGroupId: String) {
        assertEquals("Group", dao.getLockGroupById(lockGroupId)!!.lgName)
        assertEquals("CAFE", dao.getKeyPacketByLockGroupId(lockGroupId)!!.packetData)
        // Compares the whole list, so any other message in the table fails this check.
        assertEquals(listOf(AdminMessage("11", "hello", lockGroupId)), dao.getAllMessages())
    }

    /**
     * Positional arguments in LockGroup order: fnKeyId, lock group id, code, person names, group
     * name, contact, admin, mepinUrl, the two server keys, authorizerUrl.
     */
    private fun lockGroup(id: String, name: String) =
        LockGroup("fn", id, "code", "A", "B", name, "C", "D", "https://m/", "pk", "mpk", "https://a/")

    private companion object {
        /** The tables as a version 5 database holds them (version 6 the same), before MIGRATION_5_6 to MIGRATION_7_8. */
        val V5_SCHEMA = listOf(
            "CREATE TABLE lockgroup (`id` INTEGER PRIMARY KEY, `fnkeyid` TEXT, `lockgroup_id` TEXT, `code` TEXT, `person_firstname` TEXT, `person_lastname` TEXT, `lg_name` TEXT, `lg_contact_person` TEXT, `lg_programming_admin` TEXT, `mepin_url` TEXT, `server_publickey` TEXT, `mgrserver_publickey` TEXT, `authorizer_url` TEXT DEFAULT '', `activationCode` TEXT DEFAULT '', `set_as_favourite_at` INTEGER NOT NULL DEFAULT '0')",
            "CREATE TABLE `keypackets` (`id` INTEGER PRIMARY KEY, `lockgroup_id` TEXT, `timestamp` TEXT, `lnkey_id` TEXT, `packetdata` TEXT)",
            "CREATE TABLE `messages` (`timestamp` TEXT, `message` TEXT, `id` INTEGER PRIMARY KEY, `lockgroup_id` TEXT)",
            "CREATE TABLE `ackstoserver` (`timestamp` TEXT, `packettype` TEXT, `triedtosend` INTEGER, `packetdata` TEXT, `id` INTEGER PRIMARY KEY, `lockgroup_id` TEXT)",
            "CREATE TABLE `lockgroupprogrammingpackets` (`id` INTEGER PRIMARY KEY, `lockgroup_id` TEXT, `timestamp` TEXT, `packettype` TEXT, `packetdata` TEXT)",
            "CREATE TABLE `cachedprgpackets` (`id` INTEGER PRIMARY KEY, `cachedtimestamp` TEXT, `cachedserial` TEXT, `cachedversion` INTEGER, `cachedpacketdata` TEXT, `lockgroup_id` TEXT, `requesttypemask` INTEGER, `llockId` TEXT)",
            "CREATE TABLE `verify_response` (`id` INTEGER PRIMARY KEY, `access_token` TEXT NOT NULL, `expires_in` INTEGER NOT NULL, `jwt_accountType` TEXT NOT NULL, `jwt_commonName` TEXT NOT NULL, `jwt_identifier` TEXT NOT NULL, `jwt_idLegalPerson` INTEGER NOT NULL, `token_type` TEXT NOT NULL, `authorizer_url` TEXT NOT NULL)",
            "CREATE TABLE `user_info` (`id` INTEGER PRIMARY KEY, `common_name` TEXT NOT NULL, `id_account` INTEGER NOT NULL, `user_name` TEXT NOT NULL, `authorizer_url` TEXT NOT NULL)",
            "CREATE TABLE `signing_keys` (`id` INTEGER PRIMARY KEY NOT NULL, `public_key` TEXT NOT NULL, `private_key` TEXT NOT NULL)"
        )
    }
}
