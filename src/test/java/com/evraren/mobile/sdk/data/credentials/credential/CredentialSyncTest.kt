/*
 * Tests CredentialService of an InitializedSdk against FakeIloqServer: key sync, key validation,
 * log and ack upload, key expiry times, admin messages, and the wipe of a lock group. wire()
 * stores the device preferences and creates a phone directly with server.addPhone, skipping
 * REGISTERDEVICE. It then writes that phone's LockGroup row itself, so every test starts with one
 * lock group whose mepinUrl is the server's phone service. Assertions read two kinds of records.
 * The server's per-phone lists (sessions, log and ack packets, lock-task confirmations) show what
 * the SDK sent. The DAOs show what it stored.
 */
package com.evraren.mobile.sdk.data.credentials.credential

import android.content.Context
import android.net.ConnectivityManager
import com.evraren.mobile.fakes.FakeIloqServer
import com.evraren.mobile.sdk.data.IloqMobileApiResult.CredentialSyncResult
import com.evraren.mobile.sdk.data.IloqMobileApiResult.KeyExpiryResult
import com.evraren.mobile.sdk.data.InitializedSdk
import com.evraren.mobile.sdk.data.PushNotificationData
import com.evraren.mobile.sdk.data.credentials.credential.a.NetworkNotAvailableException
import com.evraren.mobile.sdk.data.database.c.SdkDao
import com.evraren.mobile.sdk.data.database.c.VerifyDataDao
import com.evraren.mobile.sdk.data.database.entity.AckToServer
import com.evraren.mobile.sdk.data.database.entity.AdminMessage
import com.evraren.mobile.sdk.data.database.entity.KeyPacket
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.database.entity.UserInfoEntity
import com.evraren.mobile.sdk.data.onIo
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

/** Credential sync, validation, logs, expiry times and admin messages on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CredentialSyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = FakeIloqServer()
    /**
     * One push data value is shared by every call in this class.
     */
    private val push = PushNotificationData("FCM", "token-1")
    private lateinit var dao: SdkDao
    private lateinit var authDao: VerifyDataDao
    private lateinit var service: CredentialService
    private lateinit var phone: FakeIloqServer.Phone
    private lateinit var lockGroupId: String

    @Before
    fun wire() {
        context.getSharedPreferences("iloqSettings", Context.MODE_PRIVATE).edit()
            .putString("imei", IMEI).putString("iccid", "0123456789abcdef0123").commit()
        val sdk = InitializedSdk()
        dao = sdk.dao
        authDao = sdk.database.verifyDataDao()
        service = sdk.credentialService
        // addPhone also issues a first key, which is not programmed yet.
        phone = server.addPhone(IMEI)
        lockGroupId = phone.lockGroupId
        onIo { storeLockGroup(phone) }
    }

    @After
    fun close() {
        server.close()
        InitializedSdk.reset()
    }

    /**
     * The mepinUrl argument lets a test send the group's phone API calls to another server. The
     * two null arguments leave the server public keys empty.
     */
    private fun storeLockGroup(phone: FakeIloqServer.Phone, mepinUrl: String = server.phoneUrl) =
        dao.upsertLockGroup(LockGroup(phone.fnKeyId, phone.lockGroupId, phone.customerCode, "Anna", "Berg",
            "Main building", "Contact", "Admin", mepinUrl, null, null, server.authorizerUrl))

    /**
     * Blocks for one sync of the current lockGroupId and returns only its result code.
     */
    private fun sync() = service.syncKey(lockGroupId, push).blockingGet().result

    /**
     * Stores an ack with a fixed timestamp. The type string decides how syncLogs sends the ack,
     * and tried is the starting try count.
     */
    private fun ack(type: String, data: String, tried: Int = 0) =
        dao.insertAckToServer(AckToServer("1714557600", type, tried, data, lockGroupId))

    @Test
    fun syncStoresKeyPacketAndLockTasksAndSendsStoredAcks() = onIo {
        // First task for lock 1001, so it gets version 1, mask 1 and a new LLock_ID from the
        // server counter.
        server.addLockTask(lockGroupId, "1001", "A1B2C3D4E5F6")
        ack("2", "prg-ack")
        // A user info row for this authorizer with an empty lock group id. The sync is expected to
        // remove it, as checked at the end of this test.
        authDao.insertUserInfo(UserInfoEntity("Old", 1, "old", server.authorizerUrl, ""))
        assertEquals(CredentialSyncResult.RESULT_OK, sync())

        val key = dao.getKeyPacketByLockGroupId(lockGroupId)!!
        assertEquals(listOf(phone.lnKeyId, phone.keyPacket), listOf(key.lnKeyId, key.packetData))
        // SETKEYPROGRAMMING with the current LNKey_ID is the only thing that sets programmedKeyId,
        // so the SDK must have reported the key as programmed.
        assertEquals(phone.lnKeyId, phone.programmedKeyId)
        val cached = dao.getCachedPrgPacket("1001", lockGroupId)!!
        // Packet data comes from GETLOCKPROGRAMMINGPACKETS and lLockId from the server's LLock_ID.
        assertEquals(listOf("A1B2C3D4E5F6", phone.lockTasks[0].lLockId), listOf(cached.cachedPacketData, cached.lLockId))
        // received is set only after LOCKTASKSRECEIVED names the RequestDateUtc of a GETLOCKTASKS
        // answer that listed the task.
        assertTrue(phone.lockTasks[0].received)
        // The type "2" ack went out as MANAGELOCKPROGRAMMINGACKPACKET and was then deleted
        // locally.
        assertEquals(listOf("prg-ack"), phone.ackPackets)
        assertEquals(0, dao.countAckToServer())
        assertEquals(phone.sessionsOpened, phone.sessionsKilled)
        // Once the group has its own user info, the one stored without a lock group is removed.
        assertNull(authDao.getUserInfo(server.authorizerUrl, ""))
    }

    @Test
    fun validateReportsAProgrammedKeyValidAndANewlyIssuedOneNot() = onIo {
        // After this sync the key is programmed. The server reports Valid only when the sent
        // LNKey_ID is the current one and is also the programmed one.
        sync()
        // single() holds because only one lock group is stored.
        val valid = service.validateKeys(push).blockingFirst().single()
        assertEquals(listOf(lockGroupId, true, CredentialSyncResult.RESULT_OK),
            listOf(valid.lockGroupId, valid.isKeyValid, valid.result))
        // The new LNKey_ID differs from programmedKeyId, so the server now answers Valid false.
        server.issueKey(lockGroupId)
        assertEquals(false, service.validateKeys(push).blockingFirst().single().isKeyValid)
    }

    @Test
    fun syncLogsSendsLogsAndAcksByTypeAndDropsStuckOnes(): Unit = onIo {
        sync()
        // The answer says whether more than one ack was left to send: a stuck one is not counted.
        ack("1", "log-alone"); ack("9", "stuck", tried = 11)
        // Only "log-alone" counts, so the answer is false. The four acks added below give more
        // than one, so the next answer is true.
        assertFalse(service.syncLogs(lockGroupId, push).blockingGet())
        ack("1", "log-final"); ack("2", "prg-ack"); ack("3", "log-mid"); ack("9", "unknown")
        assertTrue(service.syncLogs(lockGroupId, push).blockingGet())

        // Type "1" is sent with LogType 0 and type "3" with LogType 1, in insertion order. Type
        // "2" goes out as a programming ack, and type "9" is not sent.
        assertEquals(listOf(0 to "log-alone", 0 to "log-final", 1 to "log-mid"), phone.logPackets)
        assertEquals(listOf("prg-ack"), phone.ackPackets)
        val left = dao.getAckToServerByLockGroupId(lockGroupId).single()
        // The ack tried 11 times is gone. The type "9" ack stays, and its try count rose from 0 to
        // 1.
        assertEquals(listOf("unknown", 1), listOf(left.packetData, left.triedToSend))
        assertEquals(phone.sessionsOpened, phone.sessionsKilled)

        // A server error without a JSON body passes through as the HTTP error.
        MockWebServer().use { down ->
            repeat(2) { down.enqueue(MockResponse().setResponseCode(503)) }
            // Points the group's phone API at a server that answers only 503 with no body. Two
            // such answers are queued.
            storeLockGroup(phone, down.url("/phoneservice/").toString())
            service.syncLogs(lockGroupId, push).test().await().assertError { it is HttpException && it.code() == 503 }
        }
    }

    @Test
    fun keyExpiryTimeOfASyncedKey() = onIo {
        // A key packet valid for 10 days, that is 864000 seconds.
        server.issueKey(lockGroupId, FakeIloqServer.keyPacketData(10L * 86400))
        sync()
        val expiry: KeyExpiryResult = service.getKeyExpiryTimes().blockingFirst().single()
        assertEquals(phone.lnKeyId, expiry.keyId)
        // Allows 60 seconds for the time between the sync and this read, so the expected range is
        // 863940..864000.
        assertTrue("${expiry.expiry}", expiry.expiry in (10L * 86400 - 60)..(10L * 86400))
        // A stored time that is no number gives no remaining time, as it gives no expiry.
        val stored = dao.getKeyPacketByLockGroupId(lockGroupId)!!
        // Only the timestamp changes. The upsert keeps one key packet row per lock group.
        dao.upsertKeyPacket(KeyPacket(lockGroupId, "unknown", stored.lnKeyId, stored.packetData))
        assertEquals(Long.MIN_VALUE, service.getKeyExpiryTimes().blockingFirst().single().expiry)
    }

    @Test
    fun adminMessagesAreAddedListedAndDeleted() = onIo {
        service.addAdminMessage(AdminMessage("2024-05-01T10:00:00", "Door 3 closed", lockGroupId)).blockingAwait()
        service.addAdminMessage(AdminMessage("2024-05-02T10:00:00", "Door 3 open", lockGroupId)).blockingAwait()
        // Compared as a set, so the order of the listed messages is not checked.
        assertEquals(setOf("Door 3 closed", "Door 3 open"),
            service.getAllAdminMessages().blockingGet().map { it.message }.toSet())
        service.deleteAllAdminMessages().blockingAwait()
        assertEquals(0, service.getAllAdminMessages().blockingGet().size)
    }

    @Test
    fun registrationPendingAndKeyNotProgrammedWipeTheLockGroup() = onIo {
        sync()
        // CREATESESSION now answers PhoneRegistrationPending, and the sync is expected to delete
        // the group and its key packet.
        phone.registrationPending = true
        assertEquals(CredentialSyncResult.RESULT_REGISTRATION_PENDING, sync())
        assertNull(dao.getLockGroupById(lockGroupId))
        assertNull(dao.getKeyPacketByLockGroupId(lockGroupId))

        // A second phone with the same IMEI. SETKEYPROGRAMMING is ignored for it, so
        // MANAGEKEYPROGRAMMED answers "1".
        val other = server.addPhone(IMEI).apply { programmingFails = true }
        // sync() reads lockGroupId, so reassigning it makes the next sync target the new group.
        lockGroupId = other.lockGroupId
        storeLockGroup(other)
        assertEquals(CredentialSyncResult.RESULT_KEY_NOT_PROGRAMMED, sync())
        assertNull(dao.getLockGroupById(lockGroupId))
        assertNull(dao.getKeyPacketByLockGroupId(lockGroupId))
    }

    @Test
    fun withoutNetworkSyncAndValidateFailWithNetworkNotAvailable() = onIo {
        // With no active network, every call below is expected to fail before it reaches the
        // server.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        service.syncKey(lockGroupId, push).test().assertError(NetworkNotAvailableException::class.java)
        service.syncAllCredentials(push).test().assertError(NetworkNotAvailableException::class.java)
        service.validateKeys(push).test().assertError(NetworkNotAvailableException::class.java)
        // No CREATESESSION arrived, so the network check runs before any request.
        assertEquals(0, phone.sessionsOpened.size)
    }

    @Test
    fun lockTasksAreFetchedWhenForcedOrPendingAndDroppedWhenNoLongerListed() = onIo {
        // No key packet stored yet: the first sync asks for lock tasks even with none pending.
        sync()
        // The first sync asks for lock tasks and confirms them even though the list is empty.
        assertEquals(1, phone.lockTaskConfirmations.size)
        sync()
        // The key packet is stored now and GETPHONETASKS reports no unconfirmed tasks, so the
        // second sync fetches none.
        assertEquals(1, phone.lockTaskConfirmations.size)

        // An unconfirmed task makes GETPHONETASKS report HasLockTasks true again.
        server.addLockTask(lockGroupId, "1001", "A1A1A1A1A1A1")
        sync()
        assertEquals("A1A1A1A1A1A1", dao.getCachedPrgPacket("1001", lockGroupId)!!.cachedPacketData)

        // Lock 1001 disappears from the list, so its cached packet is expected to be dropped.
        phone.lockTasks.clear()
        server.addLockTask(lockGroupId, "1002", "B2B2B2B2B2B2")
        sync()
        assertNull(dao.getCachedPrgPacket("1001", lockGroupId))
        assertEquals("B2B2B2B2B2B2", dao.getCachedPrgPacket("1002", lockGroupId)!!.cachedPacketData)
        // One confirmation each for the first sync, the 1001 task and the 1002 task; the second
        // sync added none.
        assertEquals(3, phone.lockTaskConfirmations.size)
    }

    @Test
    fun blockListIsConfirmedOnlyWhenNamedAndGroupPacketsAreStored() = onIo {
        // The server sends packet type 1 as a number. It is expected to be stored as the string
        // "1".
        phone.lockGroupPackets.add(1 to "C3C3C3")
        // The server sends the text "null" as the BlacklistPacket_ID. The SDK is expected not to
        // confirm it, so blacklistReceived stays false.
        phone.blacklistId = "null"
        sync()
        assertEquals(false, phone.blacklistReceived)
        assertEquals(listOf("1" to "C3C3C3"),
            dao.getLockGroupProgrammingPacketsByLockGroupId(lockGroupId).map { it.packetType to it.packetData })

        phone.blacklistId = "BL-7"
        sync()
        // BLACKLISTRECEIVED with the matching id sets the flag.
        assertTrue(phone.blacklistReceived)
    }

    private companion object {
        const val IMEI = "281474976710655"
    }
}
