/*
 * Runs LockOpeningHandler.openLock against a FakeNfcReader over an NfcA tag session and the SDK's
 * credential service, with lock groups and key packets written straight into the database. The
 * tests cover a successful opening, lost writes that are sent again, a reader status of 4, no
 * stored groups, a reader of an unknown group or of a group without a key, an expired key, and a
 * changed clock offset. They also check that encoding a reader packet twice gives the same bytes.
 * Each test starts from a fresh SDK and a timeDiff written to the settings.
 */
package com.evraren.mobile.sdk.data.c.c

import android.nfc.tech.NfcA
import android.os.SystemClock
import com.evraren.mobile.fakes.FakeIloqServer
import com.evraren.mobile.fakes.FakeNfcReader
import com.evraren.mobile.sdk.data.IloqMobileApiResult.LockOpeningResult
import com.evraren.mobile.sdk.data.IloqMobileApiResult.LockOpeningResultData
import com.evraren.mobile.sdk.data.InitializedSdk
import com.evraren.mobile.sdk.data.c.c.d.NfcTagSession
import com.evraren.mobile.sdk.data.database.c.SigningKeyDao
import com.evraren.mobile.sdk.data.database.entity.KeyPacket
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.onIo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LockOpeningHandlerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val groupId = "2b7e1516-28ae-4d2a-a6ab-f7158809cf4f"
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

    /** The lock group and its key, valid for an hour from its issue. */
    private fun storeKey(issuedSecondsAgo: Long = 0) = onIo {
        val dao = sdk.dao
        dao.insertLockGroup(LockGroup("fn-1", groupId, "CUST-1", "Ann", "Lee", "Office", "Bob", "Carl",
            "http://127.0.0.1/", null, null, "http://127.0.0.1/auth/"))
        // The issue time is wall-clock seconds less a fixed offset and less issuedSecondsAgo. With
        // the packet's 3600-second validity, issuedSecondsAgo = 7200 puts the key an hour past
        // expiry.
        val issued = System.currentTimeMillis() / 1000L - 1167609600L - issuedSecondsAgo
        dao.insertKeyPacket(KeyPacket(groupId, issued.toString(), "ln-1", FakeIloqServer.keyPacketData(3600)))
    }

    // as IloqMobileApiImpl.openNfcReader joins tag, session and handler
    private fun open(reader: FakeNfcReader): LockOpeningResultData = onIo {
        LockOpeningHandler(NfcTagSession(NfcA.get(reader.tag)), sdk.credentialService, context).openLock().blockingGet()
    }

    @Test
    fun storedKeyOfReadersGroupOpens() {
        storeKey()
        // With reader status 3 the opening succeeds and reports the reader's group.
        val result = open(FakeNfcReader(groupId, 3))
        assertEquals(LockOpeningResult.RESULT_OPEN_OK, result.result)
        assertEquals(groupId, result.lockGroupId)
    }

    @Test
    fun writeLostWithTheTagIsSentAgain() {
        storeKey()
        // write 1 is the session start, write 2 the key packet's first chunk
        for (lost in 1..2) {
            // Each run drops a different write. The handler must send it again and still open.
            assertEquals(LockOpeningResult.RESULT_OPEN_OK, open(FakeNfcReader(groupId, 3).apply { lostWrite = lost }).result)
        }
    }

    @Test
    fun readerStatusFourIsFailedOpening() {
        storeKey()
        assertEquals(LockOpeningResult.RESULT_OPEN_FAILED, open(FakeNfcReader(groupId, 4)).result)
    }

    @Test
    fun noLockGroupsGivesNoKeys() {
        // Nothing is stored yet, so there are no keys to offer.
        assertEquals(LockOpeningResult.RESULT_NO_KEYS, open(FakeNfcReader(groupId, 3)).result)

        // a handler opened once carries no lock group into its next opening
        storeKey()
        // One handler is reused for two openings.
        val handler = LockOpeningHandler(NfcTagSession(NfcA.get(FakeNfcReader(groupId, 3).tag)), sdk.credentialService, context)
        assertEquals(groupId, onIo { handler.openLock().blockingGet() }.lockGroupId)
        onIo { sdk.dao.deleteLockGroupById(groupId) }
        // After the group is deleted, the second opening must report no group id rather than the
        // one from the first opening.
        assertEquals(LockOpeningResultData(null, LockOpeningResult.RESULT_NO_KEYS), onIo { handler.openLock().blockingGet() })
    }

    @Test
    fun readerOfUnknownGroupGivesNoAccess() {
        storeKey()
        // A reader whose group has no stored lock group gets no access.
        val result = open(FakeNfcReader("9c4f2e8a-1d3b-4a6c-8e7f-0b1a2c3d4e5f", 3))
        assertEquals(LockOpeningResult.RESULT_NO_ACCESS, result.result)

        // the reader's group stored without its key: the failed key fetch ends in no access too
        onIo { sdk.dao.deleteKeyPacketByLockGroupId(groupId) }
        assertEquals(LockOpeningResult.RESULT_NO_ACCESS, open(FakeNfcReader(groupId, 3)).result)
    }

    @Test
    fun keyPastItsValidityGivesKeyExpired() {
        storeKey(issuedSecondsAgo = 7200)
        assertEquals(LockOpeningResult.RESULT_KEY_EXPIRED, open(FakeNfcReader(groupId, 3)).result)
    }

    @Test
    fun readerPacketKeyEncryptsAlikeEachTime() {
        // Decodes 67 bytes 0..66 as a request. Encoding the same 40-byte message twice must give
        // equal bytes in the 16-byte range 23 until 39.
        val request = SigningKeyDao.SigningKeys.decodePacket(ByteArray(67) { it.toByte() })
        val message = (0 until 40).joinToString("") { "%02x".format(it) }
        val (first, second) = List(2) { SigningKeyDao.SigningKeys.encodePacket(message, request).copyOfRange(23, 39) }
        assertArrayEquals(first, second)
    }

    @Test
    fun changedClockGivesTimeChanged() {
        storeKey()
        // A zero offset no longer matches wall clock minus elapsedRealtime, which the handler
        // reports as a time change.
        context.getSharedPreferences("iloqSettings", 0).edit().putLong("timeDiff", 0L).commit()
        assertEquals(LockOpeningResult.RESULT_TIME_CHANGED, open(FakeNfcReader(groupId, 3)).result)
    }
}
