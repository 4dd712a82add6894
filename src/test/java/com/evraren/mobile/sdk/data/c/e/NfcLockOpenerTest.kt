/*
 * Opens a FakeNfcLock through NfcReaderProvider and NfcLockOpener the way the facade joins them,
 * with lock groups, key packets and programming packets stored straight into the database. The
 * tests follow an opening through to its stored log ack and check the refusals that the lock or
 * the key can cause. They check which block-list packets reach a lock by its packet type, zone and
 * version, and read lock info. They also cover the reader channel's short message, the missing
 * reader, and an online check that fails against FakeIloqServer. The opening time 7 given to every
 * opener shows up as the lock's open time, which stays -1 when no key was sent.
 */
package com.evraren.mobile.sdk.data.c.e

import android.nfc.Tag
import android.os.Bundle
import android.os.SystemClock
import com.evraren.mobile.fakes.FakeIloqServer
import com.evraren.mobile.fakes.FakeNfcLock
import com.evraren.mobile.sdk.b.NfcReaderProvider
import com.evraren.mobile.sdk.data.IloqMobileApiResult.LockInfo
import com.evraren.mobile.sdk.data.IloqMobileApiResult.LockOpeningResult
import com.evraren.mobile.sdk.data.IloqMobileApiResult.LockOpeningResultData
import com.evraren.mobile.sdk.data.InitializedSdk
import com.evraren.mobile.sdk.data.PushNotificationData
import com.evraren.mobile.sdk.data.c.NfcLockInfoReader
import com.evraren.mobile.sdk.data.database.entity.KeyPacket
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.database.entity.LockGroupProgrammingPacket
import com.evraren.mobile.sdk.data.onIo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NfcLockOpenerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val groupId = "6f1c2a3b-4d5e-4f60-8172-93a4b5c6d7e8"
    private lateinit var sdk: InitializedSdk

    @Before
    fun setUp() {
        // what a credential sync leaves in the settings: the clock offset
        context.getSharedPreferences("iloqSettings", 0).edit()
            .putLong("timeDiff", System.currentTimeMillis() - SystemClock.elapsedRealtime()).commit()
        sdk = InitializedSdk()
    }

    @After
    fun tearDown() = InitializedSdk.reset()

    /** A lock group with customer code CUST-1 and its key, issued the given seconds ago. */
    private fun storeKey(expirySeconds: Int, issuedSecondsAgo: Long = 0) = onIo {
        val dao = sdk.dao
        dao.insertLockGroup(LockGroup("fn-1", groupId, "CUST-1", "Ann", "Lee", "Office", "Bob", "Carl",
            "http://127.0.0.1/", null, null, "http://127.0.0.1/auth/"))
        // The issue time is built as in LockOpeningHandlerTest, and the key's own validity is
        // expirySeconds. expiredKeyIsNotSent therefore issues a 600-second key 3600 seconds back.
        val issued = System.currentTimeMillis() / 1000L - 1167609600L - issuedSecondsAgo
        dao.insertKeyPacket(KeyPacket(groupId, issued.toString(), "ln-1", FakeNfcLock.keyPacketHex(groupId, expirySeconds)))
    }

    // as IloqMobileApiImpl.openNfcLock joins reader and opener
    private fun open(lock: FakeNfcLock): LockOpeningResultData = onIo {
        // The opener gets opening time 7 and empty push data.
        NfcReaderProvider(lock.tag).createReader(null)
            .flatMap { NfcLockOpener(it, lock.tag, sdk.credentialService, context, 7, PushNotificationData("", "")).open() }
            .blockingGet()
    }

    @Test
    fun openingWithStoredKeyOpensAndStoresLogPacket() {
        storeKey(expirySeconds = 3600)
        val lock = FakeNfcLock(groupId, "CUST-1")

        assertEquals(LockOpeningResultData(groupId, LockOpeningResult.RESULT_OPEN_OK), open(lock))
        assertEquals(7, lock.openTime)
        val logs = onIo { sdk.dao.getAckToServerByLockGroupId(groupId) }
        // Exactly one ack, of packet type 1, holds the lock's final message.
        assertEquals(listOf("1"), logs.map { it.packetType })
        // the lock's final message: serial number, opening time, lock group id, result code 0
        assertEquals("1234abcd0007" + groupId.replace("-", "") + "0".repeat(52), logs[0].packetData)
    }

    @Test
    fun refusedOpeningsGiveTheirResults() {
        // Nothing is stored yet, so there are no keys.
        assertEquals(LockOpeningResult.RESULT_NO_KEYS, open(FakeNfcLock(groupId, "CUST-1")).result)

        storeKey(expirySeconds = 3600)
        val otherGroup = FakeNfcLock("0a0b0c0d-1111-2222-3333-444455556666", "CUST-2")
        // A lock of another group and customer code gets no access and no group id. It never
        // receives a key, so its open time stays -1.
        assertEquals(LockOpeningResultData(null, LockOpeningResult.RESULT_NO_ACCESS), open(otherGroup))
        assertEquals(-1, otherGroup.openTime)

        // Result code 4990 from the lock maps to time restrictions exceeded.
        val timeRestricted = FakeNfcLock(groupId, "CUST-1").apply { resultCode = 4990 }
        assertEquals(LockOpeningResult.RESULT_LOCK_TIME_RESTRICTIONS_EXCEEDED, open(timeRestricted).result)
    }

    @Test
    fun expiredKeyIsNotSent() {
        // A key valid for 600 seconds and issued an hour ago is expired, and the lock is never
        // sent it.
        storeKey(expirySeconds = 600, issuedSecondsAgo = 3600)
        val lock = FakeNfcLock(groupId, "CUST-1")

        assertEquals(LockOpeningResultData(groupId, LockOpeningResult.RESULT_KEY_EXPIRED), open(lock))
        assertEquals(-1, lock.openTime)
    }

    @Test
    fun blockListsGoOnlyToLocksThatLackThem() {
        storeKey(expirySeconds = 3600)
        // zone 7: full list version 3, increment from version 3 to 5
        val full = "0007" + "0003" + "a1a2a3a4a5a6a7a8"
        val increment = "0007" + "0003" + "0005" + "b1b2b3b4b5b6"
        onIo {
            // The full list is stored under programming packet type 2 and the increment under type
            // 3.
            sdk.dao.insertLockGroupProgrammingPacket(LockGroupProgrammingPacket(groupId, "2", full, ""))
            sdk.dao.insertLockGroupProgrammingPacket(LockGroupProgrammingPacket(groupId, "3", increment, ""))
        }
        // Builds a lock of the given packet type that reports one block-list zone and version,
        // opens it, and returns the packets it received.
        fun sentTo(packetType: Int, zone: Int, version: Int) =
            FakeNfcLock(groupId, "CUST-1", packetType = packetType).apply { blockListZone = zone; blockListVersion = version }
                .also { open(it) }.receivedPackets

        // packet type 0: the lock reports full version and increment together
        assertEquals(listOf(full, increment), sentTo(0, 7, 3 shl 16 or 4))
        // The line above packs full version 3 in the high 16 bits and increment 4 in the low 16,
        // which is behind the stored 5, so both packets go. At 5 the lock is current and gets
        // none.
        assertEquals(emptyList<String>(), sentTo(0, 7, 3 shl 16 or 5))
        // packet type 1: same zone and behind gets both; another zone gets nothing
        assertEquals(listOf(full, increment), sentTo(1, 7, 2))
        // Version 2 in zone 7 is behind 3 and received both packets above. Version 3 is current
        // and gets none.
        assertEquals(emptyList<String>(), sentTo(1, 7, 3))
        // Zone 8 gets nothing even at version 2, since both packets are for zone 7.
        assertEquals(emptyList<String>(), sentTo(1, 8, 2))
    }

    @Test
    fun readLockInfoReturnsTheLocksValues() {
        val lock = FakeNfcLock(groupId, "CUST-1", serialNumber = 0x00C0FFEE, packetType = 1, batteryLevel = 2900)

        assertEquals(LockInfo(0x00C0FFEE, 2900, 1, 1), NfcLockInfoReader.readLockInfo(lock.tag).blockingGet())
        // modules that are no decimal digits stay unknown; the rest is still read
        val hexModules = FakeNfcLock(groupId, "CUST-1", serialNumber = 0x00C0FFEE, packetType = 0x1A, batteryLevel = 2900)
        // Int.MIN_VALUE marks the unknown modules value.
        assertEquals(LockInfo(0x00C0FFEE, 2900, 1, Int.MIN_VALUE), NfcLockInfoReader.readLockInfo(hexModules.tag).blockingGet())
    }

    @Test
    fun readerChannelSendsAShortMessageAndNoReaderIsAnError() {
        // The channel from createReader is used directly, without an opener.
        val channel = NfcReaderProvider(FakeNfcLock(groupId, "CUST-1").tag).createReader(null).blockingGet()
        // a mutual data message of 39 bytes, not padded to a whole block
        channel.sendData(byteArrayOf(0, 78, 0x81.toByte()) + ByteArray(36)).blockingAwait()
        // The reply's third byte, read unsigned, must be 0x81, the same value as in the sent
        // message.
        assertEquals(0x81, channel.readData().blockingGet()[2].toInt() and 0xFF)

        val nfcB = Tag(byteArrayOf(1), intArrayOf(2), arrayOf(Bundle()), 1, 1L, null)
        // As in the key updater, a tag that is not NFC-A fails with an IllegalStateException
        // inside the Single.
        NfcReaderProvider(nfcB).createReader(null).test().assertError(IllegalStateException::class.java)
    }

    @Test
    fun failedOnlineCheckHandsTheSessionBack() = FakeIloqServer().use { server ->
        val phone = server.addPhone(context.getSharedPreferences("iloqSettings", 0).getString("imei", "")!!)
        // Validation fails on the server, so the online check the lock asks for ends as a
        // connection failure.
        phone.validationFails = true
        val issued = System.currentTimeMillis() / 1000L - 1167609600L
        onIo {
            sdk.dao.insertLockGroup(LockGroup(phone.fnKeyId, phone.lockGroupId, phone.customerCode, "Ann", "Lee",
                "Office", null, null, server.phoneUrl, null, null, server.authorizerUrl))
            sdk.dao.insertKeyPacket(KeyPacket(phone.lockGroupId, issued.toString(), "ln-1",
                FakeNfcLock.keyPacketHex(phone.lockGroupId, 3600)))
        }
        val lock = FakeNfcLock(phone.lockGroupId, phone.customerCode).apply { asksOnlineCheck = true }

        assertEquals(LockOpeningResult.RESULT_LOCK_ONLINE_CHECK_FAILED_CONNECTION_FAILURE, open(lock).result)
        // One session is opened and the same one is killed, so a failed check still ends its
        // session.
        assertEquals(1, phone.sessionsOpened.size)
        assertEquals(phone.sessionsOpened, phone.sessionsKilled)
    }
}
