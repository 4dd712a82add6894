/*
 * Runs NFC commands through an NfcReader and exposes each one as an RxJava source. The write check
 * asks the reader until it reports that a write is possible, and waits longer after each failed
 * try. Both write-and-read methods send 64-byte blocks and then read a first block whose leading
 * two bytes give the response length. They then read the remaining 64-byte blocks and a trailing
 * ACK block. The single form emits the assembled response, and the list form emits the response
 * followed by the ACK.
 */
package com.evraren.mobile.keyupdater.command

import android.util.Log
import com.evraren.mobile.keyupdater.KeyUpdaterUtils
import com.evraren.mobile.sdk.data.c.e.a.NfcReader
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.BiFunction
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

private const val TAG = "K5KeyUpdater"
/**
 * Number of retries allowed after the first failed check; the 51st failure is passed on.
 */
const val COMMAND_RETRY_LIMIT = 50
/**
 * Per-retry delay step in milliseconds, multiplied by the attempt number.
 */
const val RETRY_DELAY_CHECK_PT_WRITE_POSSIBLE_COMMAND = 10L
/**
 * Wait in milliseconds before each subscription, including every resubscription caused by a retry.
 */
const val DELAY_SUBSCRIPTION_CHECK_PT_WRITE_POSSIBLE_COMMAND = 10L

class KeyUpdaterCommandsImpl(private val reader: NfcReader) :
    KeyUpdaterCommands {

    override fun checkPTwritePossible(): Completable {
        return Completable.create {
            try {
                // Ask the PT device whether a write is possible
                val pTwritePossible = reader.checkPtWritePossible()
                Log.d(TAG, "checkPTwritePossible CHECK OK: $pTwritePossible")
                // A false result is turned into an error, so it takes the same retry path as an
                // I/O failure.
                if (pTwritePossible) {
                    it.onComplete()
                } else {
                    it.onError(Exception("Pt write not possible."))
                }
            } catch (e: IOException) {
                Log.d(TAG, "checkPTwritePossible FAILED: ${e.message}")
                it.onError(e)
            }
        }.delaySubscription(DELAY_SUBSCRIPTION_CHECK_PT_WRITE_POSSIBLE_COMMAND, TimeUnit.MILLISECONDS)
            .retryWhen { errors: Flowable<Throwable> ->
                errors.zipWith(
                    Flowable.range(1, COMMAND_RETRY_LIMIT + 1),
                    BiFunction<Throwable, Int, Int> { error, repeatAttempt ->
                        if (repeatAttempt > COMMAND_RETRY_LIMIT) {
                            // When the range's extra element is reached, the last error is
                            // rethrown and ends the Completable with it.
                            throw error
                        }
                        Log.d(TAG, "checkPTwritePossible RETRY: $repeatAttempt")
                        // The attempt number scales the delay: retry 3 waits 30 ms, plus the 10 ms
                        // subscription delay.
                        repeatAttempt
                    }
                )
                    .flatMap { sleepTime -> Flowable.timer(RETRY_DELAY_CHECK_PT_WRITE_POSSIBLE_COMMAND * sleepTime, TimeUnit.MILLISECONDS) }
            }
    }

    override fun writeAndReadData(bytesToSend: ByteArray): Single<ByteArray> = Single.create { emitter ->
        try {
            reader.setTimeout(200)
            reader.writeBlock(bytesToSend)
            reader.waitForReadReady(1500)
            val readResponseData = reader.readBlock()
            // The first two bytes yield a length that is halved; for example, 300 gives a readSize
            // of 150, so blocksCount is ceil(150/64) = 3 and the buffer holds 192 bytes.
            val readSize: Int = KeyUpdaterUtils.getMessageLength(readResponseData[0], readResponseData[1]) / 2
            // Number of 64-byte SRAM blocks holding the response
            val blocksCount = ceil(readSize / 64.0).toInt()

            val response = ByteArray(64 * blocksCount)

            // Copying assumes each read block is at most 64 bytes, so that it fits its slot in the
            // buffer.
            readResponseData.forEachIndexed { index, byte -> response[index] = byte }

            for (i in 1 until blocksCount) {
                reader.waitForReadReady(1500)
                val data = reader.readBlock()
                data.forEachIndexed { index, byte ->
                    response[(i * 64) + index] = byte
                }
            }

            // A failed ACK read is only logged, so the assembled response is still delivered.
            try {
                // Read ACK block
                reader.waitForReadReady(1500)
                reader.readBlock()
            } catch (e: Exception) {
                Log.d(TAG, "readSRAMBlock ACK FAILED: ${e.message}")
            }
            emitter.onSuccess(response)
        } catch (e: IOException) {
            Log.d(TAG, "readSRAMBlock FAILED: ${e.message}")
            emitter.onError(e)
        }
    }

    override fun writeAndReadData(bytesToSendList: List<ByteArray>): Observable<ByteArray> = Observable.create { emitter ->
        try {
            bytesToSendList.forEach {
                // Each entry is zero-padded to 64 bytes, and an entry longer than 64 bytes makes
                // arraycopy throw.
                val bytesToSend = ByteArray(64)
                System.arraycopy(it, 0, bytesToSend, 0, it.size)
                reader.setTimeout(200)
                // All blocks are written before any read, and the response is awaited only after
                // the last one.
                reader.writeBlock(bytesToSend)
            }

            reader.waitForReadReady(1500)
            val readResponseData = reader.readBlock()

            val readSize: Int = KeyUpdaterUtils.getMessageLength(readResponseData[0], readResponseData[1]) / 2
            // Number of 64-byte SRAM blocks holding the response
            val blocksCount = ceil(readSize / 64.0).toInt()

            val response = ByteArray(64 * blocksCount)

            readResponseData.forEachIndexed { index, byte -> response[index] = byte }

            for (i in 1 until blocksCount) {
                reader.waitForReadReady(1500)
                val data = reader.readBlock()
                data.forEachIndexed { index, byte ->
                    response[(i * 64) + index] = byte
                }
            }

            // Subscribers get the response first and then, only if the ACK read succeeds, the ACK
            // block as a second item.
            emitter.onNext(response)

            try {
                // Read ACK block
                reader.waitForReadReady(1500)
                val ack = reader.readBlock()
                emitter.onNext(ack)
            } catch (e: Exception) {
                Log.d(TAG, "readSRAMBlock ACK FAILED: ${e.message}")
            }
            emitter.onComplete()
        } catch (e: IOException) {
            Log.d(TAG, "readSRAMBlock FAILED: ${e.message}")
            emitter.onError(e)
        }
    }
}
