/*
 * Wraps one NfcA tag connection in RxJava types so that chunked writes, polls and status reads can
 * be chained with delays and retries. Every operation is lazy: its blocking transceive runs only
 * when subscribed, and runs again on each resubscription a retry triggers. The NfcA timeout is
 * shared, mutable state, so each operation sets it before talking to the tag instead of relying on
 * the previous call. Transceive needs an open connection, so connect must complete before the
 * other operations, and close ends the session.
 */
package com.evraren.mobile.sdk.data.c.c.d

import android.nfc.TagLostException
import android.nfc.tech.NfcA

import com.evraren.mobile.sdk.data.database.c.SigningKeyDao

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.functions.BiFunction

import java.io.IOException
import java.util.concurrent.TimeUnit

import org.reactivestreams.Publisher

/**
 * Holds the tag for the whole session; init applies the 20 ms timeout that most operations also
 * reapply before each exchange.
 */
internal class NfcTagSession(private val nfca: NfcA) {

    init {
        nfca.timeout = 20
    }

    fun connect(): Completable {
        return Completable.create { emitter ->
            connectInternal(emitter)
        }
    }

    /**
     * Connect failures reach subscribers as onError with the IOException instead of being thrown.
     */
    private fun connectInternal(emitter: CompletableEmitter) {
        try {
            nfca.connect()
            emitter.onComplete()
        } catch (e: IOException) {
            emitter.onError(e)
        }
    }

    fun close() {
        try {
            nfca.close()
        } catch (e: IOException) {
            // Closing failures are ignored
        }
    }

    /**
     * Retry resubscribes up to three times, giving at most four attempts. Because
     * delaySubscription wraps the retrying source, the 20 ms wait happens once before the first
     * attempt, and retries follow at once. After that wait, the transceive runs on the computation
     * scheduler that delaySubscription's timer uses.
     */
    fun writeAccessArea(data: ByteArray): Completable {
        return Completable.create { emitter ->
            writeAccessAreaInternal(emitter, data)
        }
        .retry(NFC_COMMAND_WRITE_RETRY)
        .delaySubscription(NFC_COMMAND_WRITE_RETRY_TIME, TimeUnit.MILLISECONDS)
    }

    private fun writeAccessAreaInternal(emitter: CompletableEmitter, data: ByteArray) {
        nfca.timeout = 20

        // Split into chunks that leave room for the 3-byte command header
        val toWrite = SigningKeyDao.SigningKeys.chunk(data, 61)
        // The counter starts at 1 and fills the third header byte. toByte keeps only the low 8
        // bits, so a 256th chunk would carry 0.
        var messageNumber: Int = 0
        var error: Exception? = null
        // A failed transceive stops the loop, but the chunks already sent stay written. A retry
        // resends every chunk from number 1.
        for (message in toWrite) {
            messageNumber++
            val commandByte = ByteArray(message.size + 3)
            commandByte[0] = 0xA2.toByte()
            commandByte[1] = 0x8E.toByte()
            commandByte[2] = messageNumber.toByte()
            System.arraycopy(message, 0, commandByte, 3, message.size)
            try {
                nfca.transceive(commandByte)
            } catch (e: TagLostException) {
                "writeAccessAreaCommandWithMessageNumber: ${e.message}"
                error = e
                break
            } catch (e: IOException) {
                error = e
                break
            }
        }

        if (error != null) {
            "writeAccessAreaCommandWithMessageNumber FAILED: ${error.message}"
            emitter.onError(error)
        } else {
            emitter.onComplete()
        }
    }

    fun writeSessionStartCommand(sessionStartCommand: ByteArray): Completable {
        return Completable.create { emitter ->
            writeSessionStartInternal(sessionStartCommand, emitter)
        }
        .retry(NFC_COMMAND_WRITE_RETRY)
        .delaySubscription(NFC_COMMAND_WRITE_RETRY_TIME, TimeUnit.MILLISECONDS)
    }

    private fun writeSessionStartInternal(sessionStartCommand: ByteArray, emitter: CompletableEmitter) {
        nfca.timeout = 20

        // Split into chunks that leave room for the 2-byte command header
        val toWrite: Array<ByteArray> = SigningKeyDao.SigningKeys.chunk(sessionStartCommand, 62)
        // Unlike the access-area write, no sequence number is sent. A 62-byte piece plus the two
        // header bytes also gives a 64-byte frame.
        var error: Exception? = null
        for (message in toWrite) {
            val commandByte = ByteArray(message.size + 2)
            commandByte[0] = 0xA2.toByte()
            commandByte[1] = 0x8E.toByte()
            System.arraycopy(message, 0, commandByte, 2, message.size)
            try {
                nfca.transceive(commandByte)
            } catch (e: TagLostException) {
                "writeSessionStartCommand: ${e.message}"
                error = e
                break
            } catch (e: IOException) {
                error = e
                break
            }
        }

        if (error != null) {
            "writeSessionStartCommand FAILED: ${error.message}"
            emitter.onError(error)
        } else {
            emitter.onComplete()
        }
    }

    /**
     * The given delay comes before every attempt, because retryWhen resubscribes to the delayed
     * source. Retries add back-offs of 20, 40 and 60 ms. With delay 100, the fourth attempt starts
     * 60 + 100 ms after the third one fails.
     */
    fun checkAvailableCommand(byte: Byte, delay: Long): Completable {
        return Completable.create { emitter ->
            checkAvailableInternal(byte, emitter)
        }
        .delaySubscription(delay, TimeUnit.MILLISECONDS)
        .retryWhen { errors ->
            retryCheckAvailable(NFC_COMMAND_RESPONSE_TIME, errors)
        }
    }

    private fun checkAvailableInternal(byte: Byte, emitter: CompletableEmitter) {
        try {
            // Waiting for value 1 allows a 1000 ms transceive timeout; any other expected value
            // uses 20 ms.
            if (byte == 1.toByte()) {
                nfca.timeout = 1000
            } else {
                nfca.timeout = 20
            }
            // An empty frame serves as a poll, and only the first reply byte is compared with the
            // expected one.
            val bytes = nfca.transceive(byteArrayOf())
            if (bytes[0] == byte) {
                "checkAvailableCommand OK: ${bytes[0]}"
                emitter.onComplete()
            } else {
                emitter.onError(Exception("Wanted command not available."))
            }
        } catch (e: IOException) {
            "checkAvailableCommand FAILED: ${e.message}"
            emitter.onError(e)
        }
    }

    /**
     * Pairs each error with counters 1 to 4. The first three map to a timer whose emission
     * triggers a resubscription. The fourth makes checkAvailableRetryCount rethrow, which ends the
     * stream with that error.
     */
    private fun retryCheckAvailable(delay: Long, errors: Flowable<Throwable>): Publisher<*> {
        return errors.zipWith(
            Flowable.range(1, NFC_COMMAND_RETRY_COUNT + 1),
            BiFunction { error: Throwable, i: Int -> checkAvailableRetryCount(error, i) }
        ).flatMap { retryCount ->
            checkAvailableDelay(delay, retryCount)
        }
    }

    private fun checkAvailableRetryCount(error: Throwable, i: Int): Int {
        if (i > NFC_COMMAND_RETRY_COUNT) {
            throw error
        }
        "checkAvailableCommand RETRY: $i"
        return i
    }

    /**
     * Back-off grows linearly: a delay of 20 and a retryCount of 2 wait 40 ms.
     */
    private fun checkAvailableDelay(delay: Long, retryCount: Int): Publisher<*> {
        return Flowable.timer(
            delay * retryCount, TimeUnit.MILLISECONDS
        )
    }

    /**
     * Each attempt waits 20 ms, and up to three retries follow back-offs of 20, 40 and 60 ms. The
     * whole reply is emitted without checking its content.
     */
    fun readRequestPackageMessage(): Single<ByteArray> {
        return Single.create<ByteArray> { emitter ->
            readRequestInternal(emitter)
        }
        .delaySubscription(NFC_COMMAND_RESPONSE_TIME, TimeUnit.MILLISECONDS)
        .retryWhen { errors ->
            retryReadRequest(errors)
        }
    }

    private fun readRequestInternal(emitter: SingleEmitter<ByteArray>) {
        try {
            nfca.timeout = 20
            val bytes = nfca.transceive(byteArrayOf())
            emitter.onSuccess(bytes)
        } catch (e: IOException) {
            "readRequestPackageMessage FAILED: ${e.message}"
            emitter.onError(e)
        }
    }

    private fun retryReadRequest(errors: Flowable<Throwable>): Publisher<*> {
        return errors.zipWith(
            Flowable.range(1, NFC_COMMAND_RETRY_COUNT + 1),
            BiFunction { error: Throwable, i: Int -> readRequestRetryCount(error, i) }
        ).flatMap { retryCount ->
            readRequestDelay(retryCount)
        }
    }

    private fun readRequestRetryCount(error: Throwable, i: Int): Int {
        if (i > NFC_COMMAND_RETRY_COUNT) {
            throw error
        }
        "readRequestPackageMessage RETRY: $i"
        return i
    }

    private fun readRequestDelay(retryCount: Int): Publisher<*> {
        return Flowable.timer(
            20L * retryCount, TimeUnit.MILLISECONDS
        )
    }

    /**
     * Only reply bytes 3, 4 and 5 are accepted. Any other reply or an I/O error is retried three
     * times, with 100 ms before each attempt plus back-offs of 50, 100 and 150 ms. If all four
     * attempts fail, the Single emits 6 instead of an error.
     */
    fun checkLockOpeningStatus(): Single<Byte> {
        return Single.create<Byte> { emitter ->
            checkLockOpeningInternal(emitter)
        }
        .delaySubscription(100, TimeUnit.MILLISECONDS)
        .retryWhen { errors ->
            retryCheckLockOpening(errors)
        }
        .onErrorReturnItem(6.toByte())
    }

    private fun checkLockOpeningInternal(emitter: SingleEmitter<Byte>) {
        try {
            nfca.timeout = 20
            val bytes = nfca.transceive(byteArrayOf())
            if (bytes[0] == 3.toByte()
                || bytes[0] == 4.toByte()
                || bytes[0] == 5.toByte()
            ) {
                "checkLockOpeningStatus OK: ${bytes[0]}"
                emitter.onSuccess(bytes[0])
            } else {
                emitter.onError(Exception("Lock opening status not available."))
            }
        } catch (e: IOException) {
            "checkLockOpeningStatus FAILED: ${e.message}"
            emitter.onError(e)
        }
    }

    private fun retryCheckLockOpening(errors: Flowable<Throwable>): Publisher<*> {
        return errors.zipWith(
            Flowable.range(1, NFC_COMMAND_RETRY_COUNT + 1),
            BiFunction { error: Throwable, i: Int -> checkLockOpeningRetryCount(error, i) }
        ).flatMap { retryCount ->
            checkLockOpeningDelay(retryCount)
        }
    }

    private fun checkLockOpeningRetryCount(error: Throwable, i: Int): Int {
        if (i > NFC_COMMAND_RETRY_COUNT) {
            throw error
        }
        "checkLockOpeningStatus RETRY: $i"
        return i
    }

    private fun checkLockOpeningDelay(retryCount: Int): Publisher<*> {
        return Flowable.timer(
           50L * retryCount, TimeUnit.MILLISECONDS
        )
    }

    private companion object {
        /**
         * Counts and times shared by the retry logic. NFC_COMMAND_WRITE_RETRY is a Long because
         * Completable.retry takes a long count.
         */
        const val NFC_COMMAND_RETRY_COUNT = 3
        const val NFC_COMMAND_RESPONSE_TIME = 20L // milliseconds
        const val NFC_COMMAND_WRITE_RETRY = 3L
        const val NFC_COMMAND_WRITE_RETRY_TIME = 20L // milliseconds
    }
}
