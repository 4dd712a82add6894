/*
 * Runs one lock opening over an NFC reader session and always reports the outcome as a
 * LockOpeningResultData rather than an error. openLock builds a chain of Rx steps: it loads lock
 * groups, checks keys and time, connects, sends a session-start message carrying the stored IMEI,
 * reads the reader's request packet, finds a matching stored key packet, writes the encoded
 * packet, and maps the returned status byte to a result. Both lockGroups and lockId are instance
 * state written during the chain and read by later steps. Each call to openLock is expected to run
 * to completion before the next one starts.
 */
package com.evraren.mobile.sdk.data.c.c

import android.content.Context
import com.evraren.mobile.sdk.b.ReaderRequestPackageResponse
import com.evraren.mobile.sdk.b.MutualDataRequest
import com.evraren.mobile.sdk.data.IloqMobileApiResult
import com.evraren.mobile.sdk.data.c.LockOperation as LockOpeningBase
import com.evraren.mobile.sdk.data.c.c.d.NfcTagSession
import com.evraren.mobile.sdk.data.credentials.credential.CredentialService
import com.evraren.mobile.sdk.data.database.c.SigningKeyDao
import com.evraren.mobile.sdk.data.database.entity.KeyPacket
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import java.nio.ByteBuffer

/**
 * Lock opening over an NFC reader.
 */
internal class LockOpeningHandler(
    private val readerCommand : NfcTagSession,
    private val credentialService: CredentialService,
    context                 : Context
) : LockOpeningBase() {

    /**
     * A private preferences file read once here; the IMEI is taken from it only in the
     * constructor.
     */
    private val prefs = context.getSharedPreferences("iloqSettings", Context.MODE_PRIVATE)
    /**
     * Set by findKeyPacket when a key matches and copied into every result, including error
     * results.
     */
    private var lockId: String? = null
    /**
     * Read once at construction, with an empty string as the default when no value is stored.
     */
    private val imei: String?

    private lateinit var lockGroups: List<LockGroup>

    init {
        imei = prefs.getString("imei", "")
    }


    /**
     * Initiates NFC reader connection and performs opening sequence on success.
     *
     * @return If lock is opened correctly or failed.
     */
    fun openLock(): Single<IloqMobileApiResult.LockOpeningResultData> {
        val startTimeStamp = System.currentTimeMillis()
        // Reset on each call so that a result never carries the lock id from an earlier opening.
        lockId = null

        // Loading lock groups from DB
        val preChecksAndInit: Completable =
            Completable.fromCallable(this::loadLockGroups)
                .andThen(Completable.defer { this.validateKeys() })
                .andThen(readerCommand.connect())

        // Message to the reader with IMEI
        val imeiByteArray: ByteArray = ByteBuffer.allocate(java.lang.Long.BYTES).putLong(java.lang.Long.parseLong(imei)).array()
        // Command byte 0x14 followed by the 8-byte IMEI
        val headerByte = byteArrayOf(0x14.toByte())
        // ByteBuffer packs big-endian by default, so the IMEI value 258 becomes 00 00 00 00 00 00
        // 01 02. The message is 1 + 8 = 9 bytes, and the second copy starts at offset 1, right
        // after the header byte.
        val message = ByteArray(headerByte.size + imeiByteArray.size)
        System.arraycopy(headerByte, 0, message, 0, headerByte.size)
        System.arraycopy(imeiByteArray, 0, message, 1, imeiByteArray.size)

        // Each step starts only after the one before it completes. validateKeys is wrapped in
        // defer so that it reads lockGroups after loadLockGroups has assigned it at subscription,
        // not when the chain is built. onErrorReturn turns every error into a normal result, so
        // doAfterSuccess closes the reader on both paths.
        return preChecksAndInit
            .andThen(readerCommand.writeSessionStartCommand(message))
            .andThen(readerCommand.checkAvailableCommand(1.toByte(), 300L))
            .andThen(readerCommand.readRequestPackageMessage())
            .flatMap { keySetRequest -> this.sendAndReturn(keySetRequest) }
            .flatMap { packet -> this.decodeAndLookup(packet) }
            .flatMapCompletable { pair -> this.sendKeyPacket(pair) }
            // Read opening status
            .andThen(readerCommand.checkLockOpeningStatus())
            // Return result
            .flatMap { status -> this.toResult(status) }
            .doOnError{
                logError(it)
            }
            // Return result on error
            .onErrorReturn { throwable -> this.toErrorResult(throwable) }
            .doAfterSuccess { resultData -> closeReader(startTimeStamp, resultData) }
    }

    //region Preparation
    private fun validateKeys(): Completable {
        // An empty list ends the chain, and toErrorResult maps this to RESULT_NO_KEYS.
        if (lockGroups.isEmpty())
            return Completable.error(LockOpeningBase.NoKeysException("No lock groups."))

        // Time has changed, invalidate keys
        if (!credentialService.isTimeValid())
            // Mapped to RESULT_TIME_CHANGED by toErrorResult.
            return Completable.error(LockOpeningBase.TimeChangedException("Wipe keys, time changed."))

        return Completable.complete()
    }
    //endregion

    //region Protocol
    /**
     * Sends a command to the reader and passes the packet on.
     */
    private fun sendAndReturn(packet: ByteArray): Single<ByteArray> {
        // The packet is not written anywhere. The returned Single emits it unchanged once the
        // check for command 2 completes, and it fails if the check fails.
        val rxDelay = readerCommand.checkAvailableCommand(2.toByte(), 20L)
        return rxDelay.toSingleDefault(packet)
    }

    /**
     * Decodes a packet and returns an associated key.
     */
    private fun decodeAndLookup(packet: ByteArray?): Single<Pair<ReaderRequestPackageResponse, KeyPacket>> {
        // An exception thrown here, including from a null packet, is routed by flatMap into the
        // error path and ends as RESULT_CONNECTION_FAILURE.
        val decodedPacket = SigningKeyDao.SigningKeys.decodePacket(packet!!)
        val left = Single.just(decodedPacket)
        // findKeyPacket runs on subscription and signals exactly one success or error on the
        // emitter.
        val right = Single.create<KeyPacket> { emitter -> this.findKeyPacket(decodedPacket.lockGroupId, emitter) }
        // If the key lookup errors, the zipped Single fails with that same exception, for example
        // NoAccessException or KeyExpiredException.
        return Single.zip(left, right) { d, k -> Pair(d, k) }
    }

    /**
     * Prepares a key packet and sends it to the lock.
     */
    private fun sendKeyPacket(keyAndPacket: Pair<ReaderRequestPackageResponse, KeyPacket>): Completable {
        // The stored key's packetData is encoded together with the decoded reader packet.
        val lockPacket = SigningKeyDao.SigningKeys.encodePacket(
            keyAndPacket.second.packetData!!,
            keyAndPacket.first
        )
        // The chain moves on to checkLockOpeningStatus only after this write completes.
        return readerCommand.writeAccessArea(lockPacket)
    }
    //endregion

    //region Finish
    private fun toResult(status: Byte?): Single<IloqMobileApiResult.LockOpeningResultData> {
        // Status 3 means open, 4 means failed and 5 means a PIN is required. Status 6, any other
        // value and null all give RESULT_READER_OPENING_STATUS_NOT_AVAILABLE.
        return when (status) {
            3.toByte() ->
                Single.just(
                    IloqMobileApiResult.LockOpeningResultData(
                        lockId,
                        IloqMobileApiResult.LockOpeningResult.RESULT_OPEN_OK
                    )
                )

            6.toByte() ->
                Single.just(
                    IloqMobileApiResult.LockOpeningResultData(
                        lockId,
                        IloqMobileApiResult.LockOpeningResult.RESULT_READER_OPENING_STATUS_NOT_AVAILABLE
                    )
                )

            4.toByte() ->
                Single.just(
                    IloqMobileApiResult.LockOpeningResultData(
                        lockId,
                        IloqMobileApiResult.LockOpeningResult.RESULT_OPEN_FAILED
                    )
                )

            5.toByte() ->
                Single.just(
                    IloqMobileApiResult.LockOpeningResultData(
                        lockId,
                        IloqMobileApiResult.LockOpeningResult.RESULT_READER_PIN_REQUIRED
                    )
                )

            else ->
                Single.just(
                    IloqMobileApiResult.LockOpeningResultData(
                        lockId,
                        IloqMobileApiResult.LockOpeningResult.RESULT_READER_OPENING_STATUS_NOT_AVAILABLE
                    )
                )
        }
    }

    /**
     * Any other throwable, such as reader or decoding errors, falls through to
     * RESULT_CONNECTION_FAILURE.
     */
    private fun toErrorResult(throwable: Throwable): IloqMobileApiResult.LockOpeningResultData {
        if (throwable is LockOpeningBase.TimeChangedException)
            return IloqMobileApiResult.LockOpeningResultData(
                lockId,
                IloqMobileApiResult.LockOpeningResult.RESULT_TIME_CHANGED
            )
        else if (throwable is LockOpeningBase.NoKeysException)
            return IloqMobileApiResult.LockOpeningResultData(
                lockId,
                IloqMobileApiResult.LockOpeningResult.RESULT_NO_KEYS
            )
        else if (throwable is LockOpeningBase.NoAccessException)
            return IloqMobileApiResult.LockOpeningResultData(
                lockId,
                IloqMobileApiResult.LockOpeningResult.RESULT_NO_ACCESS
            )
        else if (throwable is LockOpeningBase.KeyExpiredException)
            return IloqMobileApiResult.LockOpeningResultData(
                lockId,
                IloqMobileApiResult.LockOpeningResult.RESULT_KEY_EXPIRED
            )
        else
            return IloqMobileApiResult.LockOpeningResultData(
                lockId,
                IloqMobileApiResult.LockOpeningResult.RESULT_CONNECTION_FAILURE
            )
    }

    /**
     * Called from doAfterSuccess, which also runs for results produced by onErrorReturn, so a
     * failed opening closes the reader too.
     */
    private fun closeReader(startTimeStamp: Long, resultData: IloqMobileApiResult.LockOpeningResultData) {
        readerCommand.close()
    }
    //endregion

    //region Helpers
    private fun findKeyPacket(lockGroupIdFromReader: String, emitter: SingleEmitter<KeyPacket>) {
        var found: KeyPacket? = null

        // Comparison example: a stored "ab-cd" becomes "abcd" and matches "ABCD". The loop stops
        // at the first matching group whose key fetch succeeds. If a fetch throws, the loop goes
        // on to later matching groups.
        for (record in lockGroups) {
            // Hyphens are stripped and case is ignored, so a stored "ab-cd" matches "ABCD" from
            // the reader. A null lockGroupId never matches.
            if (record.lockGroupId?.replace("-", "").equals(lockGroupIdFromReader, ignoreCase = true)) {
                try {
                    // blockingGet blocks the thread that subscribed to the chain.
                    found = this.credentialService.getKeyPacket(record.lockGroupId!!).blockingGet()
                    // Taken from the stored key packet, not from the hyphen-free id the reader
                    // sent.
                    lockId = found.lockGroupId
                    break
                } catch (e: Exception) {
                    "Failed to fetch key packet from DB: $e"
                }
            }
        }

        if (found != null) {
            // An expired key is rejected even though it matched, which gives RESULT_KEY_EXPIRED.
            if (!MutualDataRequest.isExpired(found.packetData!!, found.timestamp!!)) {
                emitter.onSuccess(found)
            } else {
                emitter.onError(LockOpeningBase.KeyExpiredException("Key is expired, refresh keys!"))
            }
        } else {
            // This is reached when no group matches or when every matching fetch threw, and it
            // gives RESULT_NO_ACCESS.
            emitter.onError(LockOpeningBase.NoAccessException("No key found for lock group id: $lockGroupIdFromReader"))
        }
    }

    private fun loadLockGroups() {
        try {
            // Runs inside fromCallable at subscription. The rethrow below turns a database failure
            // into an error of the chain, which toErrorResult then maps.
            lockGroups = this.credentialService.getAllLockGroups().blockingGet()
        } catch (e: Exception) {
            "Failed to fetch lock groups from DB: $e"
            throw e
        }
    }

    private fun logError(throwable: Throwable) {
    }
    //endregion
}
