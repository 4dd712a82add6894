/*
 * Wraps an NfcReader in RxJava types so that connecting, checking write readiness, exchanging
 * single blocks and moving larger payloads become Completable or Single values. Outgoing data is
 * cut into zero-padded 64-byte blocks. Incoming data starts with a two-byte length, and that
 * length decides how many 64-byte blocks to collect. Every operation goes through the same reader,
 * so its timeout and read-ready state carry over between calls. Read progress is pushed to the
 * optional subject.
 */
package com.evraren.mobile.sdk.data.c.e

import android.nfc.FormatException
import com.evraren.mobile.sdk.data.c.e.a.NfcReader
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.ceil

/**
 * progressSubject may be null, in which case readData reports no progress; when it is set,
 * readData completes it after one read.
 */
class NfcSessionChannel(private val reader: NfcReader, private val progressSubject: PublishSubject<Int>?) {

    /**
     * Connects at once, when the method is called rather than on subscribe, and turns any failure
     * into an IllegalStateException.
     */
    fun connect(): Completable {
        return try {
            reader.connect()
            Completable.complete()
        } catch (e: Exception) {
            Completable.error(IllegalStateException("Nfc reader cannot be connected."))

        }
    }

    fun checkPtWritePossible(): Completable {

        return Completable.create {
            try {
                val result = reader.checkPtWritePossible()
                if (result) it.onComplete() else it.onError(Exception("Pt write not possible."))

            } catch (e: IOException) {
                it.onError(e)
            }
        }
            .delaySubscription(250, TimeUnit.MILLISECONDS)
            .retryWhen { errors ->
                errors
                    .zipWith(Flowable.range(1, 3 + 1)) { error: Throwable, index: Int ->
                        if (index > 3) {
                            throw error
                        }
                        return@zipWith index
                    }
                    .flatMap { retryCount: Int ->
                        return@flatMap Flowable.timer((retryCount * 50).toLong(),
                            TimeUnit.MILLISECONDS)
                    }
            }
    }

    fun transceive(bytesToSend: ByteArray): Single<ByteArray> {
        // Sets a 200 ms timeout, writes one block, then waits up to 1500 ms for one reply block;
        // only IOException is reported explicitly.
        return Single.create<ByteArray> { emitter ->
            try {
                reader.setTimeout(200)
                reader.writeBlock(bytesToSend)
                reader.waitForReadReady(1500)
                emitter.onSuccess(reader.readBlock())
            } catch (e: IOException) {
                emitter.onError(e)
            }
        }
    }

    fun sendData(bytesToSend: ByteArray): Completable {
        return Completable.create { emitter ->
            var lastException: Exception? = null
            val paddedBytesToSend = ByteArray(64)
            // Data is written in 64-byte blocks, the last one padded with zeros: 130 bytes gives
            // three blocks.
            for (i in 0 until (bytesToSend.size + 63) / 64) {
                paddedBytesToSend.fill(0)
                System.arraycopy(bytesToSend, i shl 6, paddedBytesToSend, 0, minOf(64, bytesToSend.size - (i shl 6)))
                try {
                    reader.setTimeout(300)
                    reader.writeBlock(paddedBytesToSend)
                } catch (e: FormatException) {
                    lastException = e
                } catch (e: IOException) {
                    lastException = e
                } catch (e: TimeoutException) {
                    lastException = e
                }
            }
            if (lastException == null) {
                emitter.onComplete()
            } else {
                emitter.onError(lastException)
            }
        }
    }

    fun readData(): Single<ByteArray> {
        return Single.create<ByteArray> { emitter ->
            try {
                reader.waitForReadReady(5000)
                // Let the reader read the first data packet to find out the
                // full data size
                val firstBlock = reader.readBlock()
                if (firstBlock.size < 2) {
                    throw IOException("Invalid data block received.")
                }

                // First two bytes contain an integer value determining the
                // bytesToRead of the expected byte array!
                val nBytesToRead = ((firstBlock[0].toInt() and 0xFF) shl 8) or (firstBlock[1].toInt() and 0xFF)
                // Half of that value, rounded up to the next full 64 byte
                // block, gives the number of blocks to read!
                val blockBytesToRead = (nBytesToRead / 2).toDouble() / 64.toDouble()
                val nReadBlocks: Int = ceil(blockBytesToRead).toInt().coerceAtLeast(1)
                val completeResultArray = ByteArray(nReadBlocks shl 6)
                var outerBlockIndex = 0
                // Only the first 64 bytes of a block are kept, including the two length bytes,
                // which stay in the result.
                val tempResultSize = minOf(firstBlock.size, 64)
                for (innerBlockIndex in 0 until tempResultSize) {
                    completeResultArray[(outerBlockIndex shl 6) + innerBlockIndex] = firstBlock[innerBlockIndex]
                }
                outerBlockIndex++

                // Now read the rest of the data packets until the expected
                // array size has been reached!
                while (outerBlockIndex < nReadBlocks) {
                    reader.waitForReadReady(5000)
                    val tempResultArray = reader.readBlock()
                    for (innerBlockIndex in 0 until minOf(tempResultArray.size, 64)) {
                        completeResultArray[(outerBlockIndex shl 6) + innerBlockIndex] = tempResultArray[innerBlockIndex]
                    }
                    // Progress is only sent for more than five blocks; with 10 blocks, the second
                    // block reports 20.
                    if (nReadBlocks > 5) {
                        val progress = ((outerBlockIndex + 1).toFloat() / nReadBlocks.toFloat() * 100.0f).toInt()

                        progressSubject?.onNext(progress)
                    }
                    outerBlockIndex++
                }
                // A completed PublishSubject ignores later onNext calls, so a subject serves one
                // read.
                progressSubject?.onComplete()

                emitter.onSuccess(completeResultArray)
            } catch (e: IOException) {
                emitter.onError(e)
            }
        }
    }
}
