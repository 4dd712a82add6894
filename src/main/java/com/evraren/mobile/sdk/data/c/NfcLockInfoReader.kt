/*
 * Reads lock data from an NFC tag and delivers it as an RxJava Single. readLockInfo defers to
 * readDeviceInfo, which uses readFrame to fetch frames 24 and 32 and parses hex fields from them
 * into a LockInfo. readFrame opens and closes the NfcA connection for each single read. The Single
 * always emits a LockInfo, and fields that could not be read keep MIN_VALUE as a marker.
 */
package com.evraren.mobile.sdk.data.c

import android.nfc.Tag
import android.nfc.tech.NfcA

import com.evraren.mobile.sdk.b.HexUtils
import com.evraren.mobile.sdk.data.IloqMobileApiResult

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter

import java.io.IOException

/**
 * Nfc lock info reader
 *
 */
object NfcLockInfoReader {

    @JvmStatic
    fun readLockInfo(tag: Tag?): Single<IloqMobileApiResult.LockInfo> {
        // Nothing touches the tag until subscription, and the blocking NFC I/O then runs on the
        // subscribing thread.
        return Single.create { emitter -> readDeviceInfo(tag, emitter) }
    }

    private fun readDeviceInfo(tag: Tag?, emitter: SingleEmitter<IloqMobileApiResult.LockInfo>) {
        var frameHex: String? = null
        var cylinderId = Long.MIN_VALUE
        var batteryLevel = Long.MIN_VALUE
        var isDemoMode = Long.MIN_VALUE
        var modules = Int.MIN_VALUE
        var clxIdHex: String? = null

        // Retry until the second frame has been read, at most 10 times
        var i = 0
        // A failed read of frame 32 leaves frameHex null, so both frames are read again.
        // Exceptions such as a too-short reply are swallowed. After 10 failed tries, whatever
        // values were parsed are still emitted.
        while (frameHex == null && i < 10) {
            try {
                frameHex = readFrame(tag, 24)
                if (frameHex != null) {
                    // Characters 10-11 are parsed as decimal, not hex. A non-digit leaves the
                    // MIN_VALUE marker, and page 32 is still read.
                    modules = frameHex.substring(10, 12).toIntOrNull() ?: Int.MIN_VALUE
                    clxIdHex = frameHex.substring(0, 8)
                }
                if (clxIdHex != null) {
                    // Eight hex digits are at most 32 bits, so this cannot overflow; "0000012C"
                    // gives 300.
                    cylinderId = clxIdHex.toLong(16)
                }

                frameHex = readFrame(tag, 32)
                if (frameHex != null) {
                    // The first two bytes are read as an unsigned value from 0 to 65535; "07D0"
                    // gives 2000, which sets isDemoMode below.
                    batteryLevel = frameHex.substring(0, 4).toInt(16).toLong()
                }
                // isDemoMode is only ever set to 1; otherwise it stays MIN_VALUE.
                if (batteryLevel >= 2000) {
                    isDemoMode = 1
                }
            } catch (ex: Exception) {
            }

            i++
        }


        emitter.onSuccess(
            IloqMobileApiResult.LockInfo(
                cylinderId, batteryLevel, isDemoMode, modules
            )
        )
    }

    private fun readFrame(tag: Tag?, frameId: Int): String? {
        // NfcA.get gives null for a tag without NfcA support, and the read then returns null.
        val techTag: NfcA? = NfcA.get(tag)
        return if (techTag != null) {
            try
            {
                // Closing first makes each read start on a fresh connection; a failure to close is
                // ignored.
                techTag.close()
            } catch (ex: IOException) {
            }

            try {
                techTag.connect()
                var frame =
                    byteArrayOf(0x30.toByte(), frameId.toByte())
                // An IOException here yields null, which the caller treats as an unread frame;
                // other exceptions reach readDeviceInfo's catch.
                frame = techTag.transceive(frame)
                val hexStr = HexUtils.bytesToHex(frame)
                hexStr
            } catch (ex: IOException) {
                null
            } finally {
                // The close in finally releases the tag whether or not the read succeeded.
                try {
                    techTag.close()
                } catch (ex: IOException) {
                }
            }
        } else {
            null
        }
    }
}
