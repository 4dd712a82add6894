/*
 * Drives IloqMobileKeyUpdaterImpl.updateKeyPacketForKey with NDEF-discovered intents built around
 * a FakeK5Key and a FakeK5UpdateHub, and checks the KeyUpdateResult it emits. A K20 record makes
 * the updater relay the hub's job to the key until the key holds the hub's packet. Another device
 * type ends at once without touching the key. A hub that is already shut down gives a network
 * error. Each result is awaited while the main looper is pumped.
 */
package com.evraren.mobile.keyupdater

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import com.evraren.mobile.fakes.FakeK5Key
import com.evraren.mobile.fakes.FakeK5UpdateHub
import com.evraren.mobile.keyupdater.IloqMobileKeyUpdaterImpl.KeyUpdateResult
import io.reactivex.rxjava3.core.Single
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IloqMobileKeyUpdaterImplTest {

    private val customerCode = "CUSTOMER-0042"

    @Test
    fun updateRelaysTheHubJobToTheKeyAndEndsOk() {
        val keyPacket = ByteArray(100) { (it * 7).toByte() } // two SRAM blocks once framed
        val hub = FakeK5UpdateHub(mapOf(customerCode to keyPacket))
        val key = FakeK5Key(hub.url, customerCode)
        try {
            assertEquals(KeyUpdateResult.RESULT_UPDATE_OK, await(IloqMobileKeyUpdaterImpl().updateKeyPacketForKey(intentFor("com.evraren:K20", key))))
            assertArrayEquals(keyPacket, key.keyPacket)
            // Of all the answers the key gave, only the last reaches the hub.
            assertEquals(listOf(key.answers.last()), hub.answers)
        } finally {
            // Shutting the hub down in finally frees its server even when an assertion fails.
            hub.shutdown()
        }
    }

    @Test
    fun otherDeviceTypeIsNotProvidedAndLeavesTheKeyAlone() {
        val key = FakeK5Key("http://127.0.0.1:1/hub", customerCode)
        assertEquals(KeyUpdateResult.RESULT_NFC_DEVICE_NOT_PROVIDED, await(IloqMobileKeyUpdaterImpl().updateKeyPacketForKey(intentFor("com.evraren:nfclock", key))))
        assertEquals(emptyList<String>(), key.answers)
        // a tag that is no NFC-A tag gives no reader
        val nfcB = Tag(byteArrayOf(1), intArrayOf(2), arrayOf(Bundle()), 1, 1L, null)
        // The failure must arrive as an IllegalStateException inside the Single, not be thrown by
        // the call itself.
        NfcKeyReaderProvider(nfcB).createNFCReaderForKey().test().assertError(IllegalStateException::class.java)
    }

    @Test
    fun unreachableHubGivesNetworkNotAvailable() {
        val hub = FakeK5UpdateHub(mapOf(customerCode to ByteArray(10)))
        // Shut down before the key is made, so the key points at a URL where nothing answers.
        hub.shutdown()
        val key = FakeK5Key(hub.url, customerCode)
        assertEquals(KeyUpdateResult.RESULT_NETWORK_NOT_AVAILABLE, await(IloqMobileKeyUpdaterImpl().updateKeyPacketForKey(intentFor("com.evraren:K20", key))))
    }

    private fun intentFor(type: String, key: FakeK5Key): Intent {
        // readDeviceTypeFromNdefMessage drops the record's last byte, so the record carries a one-byte payload.
        val record = NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, type.toByteArray(), ByteArray(0), byteArrayOf(1))
        return Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf<Parcelable>(NdefMessage(record)))
            .putExtra(NfcAdapter.EXTRA_TAG, key.tag)
    }

    /**
     * Subscribes once, then pumps the main looper every 10 ms for up to 30 seconds until a value
     * arrives. After that it requires no error and exactly one value, so a timeout fails in
     * single().
     */
    private fun <T : Any> await(single: Single<T>): T {
        val observer = single.test()
        val end = System.currentTimeMillis() + 30_000
        while (observer.values().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        observer.assertNoErrors()
        return observer.values().single()
    }
}
