package com.evraren.mobile.sdk.data.credentials.credential

import android.content.Context
import android.net.ConnectivityManager
import com.evraren.mobile.fakes.FakeIloqServer
import com.evraren.mobile.sdk.data.IloqMobileApiResult.CredentialSyncResult
import com.evraren.mobile.sdk.data.IloqMobileApiResult.KeyExpiryResult
import com.evraren.mobile.sdk.data.PushNotificationData
import com.evraren.mobile.sdk.data.credentials.credential.a.NetworkNotAvailableException
import com.evraren.mobile.sdk.data.d.AuthService
import com.evraren.mobile.sdk.data.database.CipherKeyHook
import com.evraren.mobile.sdk.data.database.IloqDatabase
import com.evraren.mobile.sdk.data.database.c.SdkDao
import com.evraren.mobile.sdk.data.database.c.VerifyDataDao
import com.evraren.mobile.sdk.data.database.entity.AckToServer
import com.evraren.mobile.sdk.data.database.entity.AdminMessage
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.network.api.AuthorizerApiService
import com.evraren.mobile.sdk.data.network.api.CredentialApiService
import com.evraren.mobile.sdk.data.network.b.OkHttpBuilderHolder
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** Credential sync, validation, logs, expiry times and admin messages on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CredentialSyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = FakeIloqServer()
    private val push = PushNotificationData("FCM", "token-1")
    private lateinit var database: IloqDatabase
    private lateinit var dao: SdkDao
    private lateinit var service: CredentialService
    private lateinit var phone: FakeIloqServer.Phone
    private lateinit var lockGroupId: String

    @Before
    fun wire() {
        context.getSharedPreferences("iloqSettings", Context.MODE_PRIVATE).edit()
            .putString("imei", IMEI).putString("iccid", "0123456789abcdef0123").commit()
        // As IloqInitializer wires them.
        database = IloqDatabase.getInstance(context, "0f1e2d3c", CipherKeyHook(context))
        dao = database.sdkDao()
        val network = OkHttpBuilderHolder()
        val base = "http://localhost/".toHttpUrl()
        val auth = AuthService(VerifyDataDao.AuthRepository(database.verifyDataDao(),
            AuthorizerApiService.create(network.okHttpBuilder, base, ArrayList())))
        val repository = CredentialRepository(dao,
            CredentialApiService.create(network.okHttpBuilder, base, context, ArrayList()), auth, context)
        service = CredentialService(context, repository, auth)
        phone = server.addPhone(IMEI)
        lockGroupId = phone.lockGroupId
        off { storeLockGroup(phone) }
    }

    @After
    fun close() {
        server.close()
        database.close()
        IloqDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    // Room refuses the main thread, which is the test's thread.
    private fun off(block: () -> Unit) {
        var failure: Throwable? = null
        thread { try { block() } catch (e: Throwable) { failure = e } }.join()
        failure?.let { throw it }
    }

    private fun storeLockGroup(phone: FakeIloqServer.Phone) = dao.upsertLockGroup(LockGroup(phone.fnKeyId,
        phone.lockGroupId, phone.customerCode, "Anna", "Berg", "Main building", "Contact", "Admin",
        server.phoneUrl, null, null, server.authorizerUrl))

    private fun sync() = service.syncKey(lockGroupId, push).blockingGet().result

    private fun ack(type: String, data: String, tried: Int = 0) =
        dao.insertAckToServer(AckToServer("1714557600", type, tried, data, lockGroupId))

    @Test
    fun syncStoresKeyPacketAndLockTasksAndSendsStoredAcks() = off {
        server.addLockTask(lockGroupId, "1001", "A1B2C3D4E5F6")
        ack("2", "prg-ack")
        assertEquals(CredentialSyncResult.RESULT_OK, sync())

        val key = dao.getKeyPacketByLockGroupId(lockGroupId)!!
        assertEquals(listOf(phone.lnKeyId, phone.keyPacket), listOf(key.lnKeyId, key.packetData))
        assertEquals(phone.lnKeyId, phone.programmedKeyId)
        val cached = dao.getCachedPrgPacket("1001", lockGroupId)!!
        assertEquals(listOf("A1B2C3D4E5F6", phone.lockTasks[0].lLockId), listOf(cached.cachedPacketData, cached.lLockId))
        assertTrue(phone.lockTasks[0].received)
        assertEquals(listOf("prg-ack"), phone.ackPackets)
        assertEquals(0, dao.countAckToServer())
        assertEquals(phone.sessionsOpened, phone.sessionsKilled)
    }

    @Test
    fun validateReportsAProgrammedKeyValidAndANewlyIssuedOneNot() = off {
        sync()
        val valid = service.validateKeys(push).blockingFirst().single()
        assertEquals(listOf(lockGroupId, true, CredentialSyncResult.RESULT_OK),
            listOf(valid.lockGroupId, valid.isKeyValid, valid.result))
        server.issueKey(lockGroupId)
        assertEquals(false, service.validateKeys(push).blockingFirst().single().isKeyValid)
    }

    @Test
    fun syncLogsSendsLogsAndAcksByTypeAndDropsStuckOnes() = off {
        sync()
        ack("1", "log-final"); ack("2", "prg-ack"); ack("3", "log-mid")
        ack("9", "stuck", tried = 11); ack("9", "unknown")
        service.syncLogs(lockGroupId, push).blockingGet()

        assertEquals(listOf(0 to "log-final", 1 to "log-mid"), phone.logPackets)
        assertEquals(listOf("prg-ack"), phone.ackPackets)
        val left = dao.getAckToServerByLockGroupId(lockGroupId).single()
        assertEquals(listOf("unknown", 1), listOf(left.packetData, left.triedToSend))
        assertEquals(phone.sessionsOpened, phone.sessionsKilled)
    }

    @Test
    fun keyExpiryTimeOfASyncedKey() = off {
        server.issueKey(lockGroupId, FakeIloqServer.keyPacketData(10L * 86400))
        sync()
        val expiry: KeyExpiryResult = service.getKeyExpiryTimes().blockingFirst().single()
        assertEquals(phone.lnKeyId, expiry.keyId)
        assertTrue("${expiry.expiry}", expiry.expiry in (10L * 86400 - 60)..(10L * 86400))
    }

    @Test
    fun adminMessagesAreAddedListedAndDeleted() = off {
        service.addAdminMessage(AdminMessage("2024-05-01T10:00:00", "Door 3 closed", lockGroupId)).blockingAwait()
        service.addAdminMessage(AdminMessage("2024-05-02T10:00:00", "Door 3 open", lockGroupId)).blockingAwait()
        assertEquals(setOf("Door 3 closed", "Door 3 open"),
            service.getAllAdminMessages().blockingGet().map { it.message }.toSet())
        service.deleteAllAdminMessages().blockingAwait()
        assertEquals(0, service.getAllAdminMessages().blockingGet().size)
    }

    @Test
    fun registrationPendingAndKeyNotProgrammedWipeTheLockGroup() = off {
        sync()
        phone.registrationPending = true
        assertEquals(CredentialSyncResult.RESULT_REGISTRATION_PENDING, sync())
        assertNull(dao.getLockGroupById(lockGroupId))
        assertNull(dao.getKeyPacketByLockGroupId(lockGroupId))

        val other = server.addPhone(IMEI).apply { programmingFails = true }
        lockGroupId = other.lockGroupId
        storeLockGroup(other)
        assertEquals(CredentialSyncResult.RESULT_KEY_NOT_PROGRAMMED, sync())
        assertNull(dao.getLockGroupById(lockGroupId))
        assertNull(dao.getKeyPacketByLockGroupId(lockGroupId))
    }

    @Test
    fun withoutNetworkSyncAndValidateFailWithNetworkNotAvailable() = off {
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        service.syncKey(lockGroupId, push).test().assertError(NetworkNotAvailableException::class.java)
        service.syncAllCredentials(push).test().assertError(NetworkNotAvailableException::class.java)
        service.validateKeys(push).test().assertError(NetworkNotAvailableException::class.java)
        assertEquals(0, phone.sessionsOpened.size)
    }

    @Test
    fun lockTasksAreFetchedWhenForcedOrPendingAndDroppedWhenNoLongerListed() = off {
        // No key packet stored yet: the first sync asks for lock tasks even with none pending.
        sync()
        assertEquals(1, phone.lockTaskConfirmations.size)
        sync()
        assertEquals(1, phone.lockTaskConfirmations.size)

        server.addLockTask(lockGroupId, "1001", "A1A1A1A1A1A1")
        sync()
        assertEquals("A1A1A1A1A1A1", dao.getCachedPrgPacket("1001", lockGroupId)!!.cachedPacketData)

        phone.lockTasks.clear()
        server.addLockTask(lockGroupId, "1002", "B2B2B2B2B2B2")
        sync()
        assertNull(dao.getCachedPrgPacket("1001", lockGroupId))
        assertEquals("B2B2B2B2B2B2", dao.getCachedPrgPacket("1002", lockGroupId)!!.cachedPacketData)
        assertEquals(3, phone.lockTaskConfirmations.size)
    }

    @Test
    fun blockListIsConfirmedOnlyWhenNamedAndGroupPacketsAreStored() = off {
        phone.lockGroupPackets.add(1 to "C3C3C3")
        phone.blacklistId = "null"
        sync()
        assertEquals(false, phone.blacklistReceived)
        assertEquals(listOf("1" to "C3C3C3"),
            dao.getLockGroupProgrammingPacketsByLockGroupId(lockGroupId).map { it.packetType to it.packetData })

        phone.blacklistId = "BL-7"
        sync()
        assertTrue(phone.blacklistReceived)
    }

    private companion object {
        const val IMEI = "281474976710655"
    }
}
