/*
 * Opens a lock over an NFC channel as one RxJava Single that ends in a LockOpeningResultData for
 * every mapped failure. open() loads lock groups, checks that keys exist and the time is valid,
 * reads lock info from the tag, connects, and exchanges mutual data. It then finds and checks a
 * stored key packet, may verify it online, and sends block lists, lock tasks and log reads. Last
 * it sends the key packet, reads the lock's answer and queues log packets for the server through
 * ackToServer. A SessionData object carries the state from step to step, and the fields lockGroups
 * and lockGroupId are shared with the private helpers, which block on the channel and on
 * CredentialService.
 */
package com.evraren.mobile.sdk.data.c.e

import android.content.Context
import android.content.SharedPreferences
import android.nfc.Tag
import com.evraren.mobile.sdk.b.MutualDataRequest
import com.evraren.mobile.sdk.b.HexUtils
import com.evraren.mobile.sdk.b.ServerClock
import com.evraren.mobile.sdk.data.IloqMobileApiResult
import com.evraren.mobile.sdk.data.IloqMobileApiResult.LockOpeningResultData
import com.evraren.mobile.sdk.data.PushNotificationData
import com.evraren.mobile.sdk.data.c.NfcLockInfoReader as LockInfoReader
import com.evraren.mobile.sdk.data.c.e.d.SessionData
import com.evraren.mobile.sdk.data.c.LockOperation
import com.evraren.mobile.sdk.data.c.LockOperation.KeyExpiredException
import com.evraren.mobile.sdk.data.c.LockOperation.NoAccessException
import com.evraren.mobile.sdk.data.c.LockOperation.NoKeysException
import com.evraren.mobile.sdk.data.c.LockOperation.CredentialSyncRunningException
import com.evraren.mobile.sdk.data.c.LockOperation.LockGroupChangedException
import com.evraren.mobile.sdk.data.c.LockOperation.TimeChangedException
import com.evraren.mobile.sdk.data.credentials.credential.CredentialService
import com.evraren.mobile.sdk.data.credentials.credential.CredentialSyncSessionData
import com.evraren.mobile.sdk.data.database.entity.AckToServer
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.database.entity.CachedPrgPacket
import com.evraren.mobile.sdk.data.database.entity.KeyPacket
import com.evraren.mobile.sdk.data.network.request.credential.GetLockProgrammingPacketsRequest
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * State lives in fields that open() never resets, so a second open() on the same instance starts
 * with the previous lockGroupId.
 */
class NfcLockOpener(
    private val lockCommunications: NfcSessionChannel,
    private val tag: Tag?,
    private val credentialService: CredentialService,
    context: Context,
    private val openTimeInSeconds: Int,
    private val pushNotificationData: PushNotificationData
) : LockOperation() {
    /**
     * Set only by the first step of open(). If that fetch throws, the property stays
     * uninitialised, and the emptiness check then fails with an exception that ends as
     * RESULT_CONNECTION_FAILURE.
     */
    private lateinit var lockGroups: List<LockGroup>
    /**
     * Set by findKeyForLockGroup when a key packet loads, or by the lock-group-changed branch. It
     * only tags the results built in onErrorReturn, so errors raised before either point report a
     * null group.
     */
    private var lockGroupId: String? = null
    /**
     * "imei" falls back to an empty string when it was never stored.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("iloqSettings", Context.MODE_PRIVATE)
    /**
     * Read once at construction and copied into sessionData.imeiCode, so later changes to the
     * preference are not seen by this instance.
     */
    private val imei: String? = this.prefs.getString("imei", "")

    /**
     * Work starts only on subscription, because the first step is Completable.fromCallable.
     * LockInfoReader.readLockInfo(tag) is called when the chain is built. onErrorReturn maps every
     * error to a result code, so the returned Single reports failures as data instead of erroring.
     */
    fun open(): Single<LockOpeningResultData> {
        return Completable.fromCallable {
            try {
                // blockingGet runs inside the callable, and any exception is swallowed here.
                lockGroups = credentialService.getAllLockGroups().blockingGet()
            } catch (e: Exception) {
                "Failed to fetch lock groups from DB: " + e
            }
            // Completable.fromCallable ignores the returned value; only normal completion matters.
            null
        }.andThen(Completable.defer {
            // defer makes these checks read lockGroups at subscription time, after the step above
            // has set it. Read while the chain is being built, the lateinit field would throw out
            // of open() itself.
            if (lockGroups.isEmpty()) {
                Completable.error(NoKeysException("No lock groups."))
            } else if (!credentialService.isTimeValid()) {
                Completable.error(TimeChangedException("Wipe keys, time changed."))
            } else {
                Completable.complete()
            }
        })
        .andThen(LockInfoReader.readLockInfo(tag))
        .flatMap { lockInfo ->
            "Step 1. Lock info read OK | " + lockInfo
            // Later steps fill mutualDataRequest, mutualDataResponse, keyPacket, lockGroupId,
            // lockAnswer and singleLogPacket on this same object.
            val sessionData = SessionData()
            sessionData.lockInfo = lockInfo
            sessionData.lockGroupList = lockGroups
            sessionData.imeiCode = imei
            sessionData.openTime = openTimeInSeconds
            Single.just(sessionData)
        }
        .flatMap { sessionData ->
            Completable.defer {
                // defer delays connect() until this step is reached, so a failed check earlier
                // never opens the channel.
                lockCommunications.connect()
            }.toSingleDefault(sessionData)
        }
        .flatMap { sessionData ->
            lockCommunications.checkPtWritePossible()
                .toSingleDefault(sessionData)
        }
        .flatMap { sessionData ->
            with(prefs) {
                // serverClock stays null when no server date was stored or it fails to parse,
                // and that null is passed to LockProtocol.createMutualDataRequest.
                var serverClock: ServerClock? = null
                // Splitting on " GMT" gives the date text and the offset suffix, and "GMT" plus
                // that suffix becomes the time zone id. A stored value without " GMT" makes
                // serverDateParts[1] throw. SimpleDateFormat.parse throws ParseException on text
                // it cannot read. Either error ends the chain as RESULT_CONNECTION_FAILURE.
                val serverDate = getString("serverDate", null)
                // Defaults to 0 when absent. It is paired with the parsed date in ServerClock.
                val elapsedRealTime = getLong("elapsedRealTime", 0L)
                if (serverDate != null) {
                    val serverDateParts = serverDate.split(Regex(" GMT")).toTypedArray()
                    val serverDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH)
                    serverDateFormat.timeZone = TimeZone.getTimeZone("GMT" + serverDateParts[1])
                    val serverDateObject = serverDateFormat.parse(serverDateParts[0])
                    if (serverDateObject != null) {
                        serverClock = ServerClock(serverDateObject, elapsedRealTime)
                    }
                }
                // A null from LockProtocol.createMutualDataRequest ends the chain with a plain
                // Exception, which is reported as RESULT_CONNECTION_FAILURE.
                LockProtocol
                    .createMutualDataRequest(sessionData, serverClock)
                    ?.let { mutualData ->
                        sessionData.mutualDataRequest = mutualData
                        // zip pairs the session with the lock's raw reply so the next step can
                        // decode the reply against the request stored on the session.
                        Single.zip(
                            Single.just(sessionData),
                            lockCommunications.transceive(mutualData.mutualData)
                        ) { a: SessionData, b: ByteArray -> Pair(a, b) }
                    }
                ?: Single.error<Pair<SessionData, ByteArray>>(Exception("Mutual data creation failed."))
            }
        }
        .flatMap { pair ->
            val mutualData = LockProtocol.readMutualDataResponse(
                pair.second, pair.first.mutualDataRequest, pair.first
            )
            // A null decode becomes NoAccessException, which is reported as RESULT_NO_ACCESS.
            if (mutualData != null) {
                val sessionData = pair.first
                if (mutualData.lockingSystemIdOk) {
                    "Step 3. Mutual data OK | " + mutualData
                    sessionData.mutualDataResponse = mutualData
                    // The lock sends the group id without dashes, and findKeyForLockGroup compares
                    // it to stored ids with their dashes removed.
                    val lockGroupIdFromReader = mutualData.lockGroupId
                    Single.zip(
                        Single.just(sessionData),
                        Single.create<KeyPacket> { findKeyForLockGroup(lockGroupIdFromReader, it) }
                    ) { a, b -> Pair(a, b) }
                } else {
                    // the lock reports a lock group that has no key here
                    var lockGroupIdLocal = ""
                    // A stored id matches when its dashes are removed and case is ignored, so
                    // "AB-12" matches "ab12". The last match wins, and with no match an empty id
                    // is passed to isLockGroupSynced.
                    for (lockGroup: LockGroup in lockGroups) {
                        if (lockGroup.lockGroupId?.replace("-", "")
                                .equals(mutualData.lockGroupId, ignoreCase = true)) {
                            lockGroupIdLocal = lockGroup.lockGroupId!!
                        }
                    }
                    credentialService.isLockGroupSynced(lockGroupIdLocal)
                        .flatMap { hasLockGroup ->
                            if (hasLockGroup) {
                                // Setting the field lets the RESULT_LOCK_GROUP_CHANGED result
                                // carry this group id.
                                lockGroupId = lockGroupIdLocal
                                // The group is handled by updateLockGroupTimestamp before the error is
                                // emitted. The caller is told to open the lock again rather than
                                // retrying here.
                                credentialService.updateLockGroupTimestamp(lockGroupIdLocal)
                                    .andThen(Single.error<Pair<SessionData, KeyPacket>>(
                                        LockGroupChangedException("Lock group has changed. Please open lock again.")))
                            } else {
                                // The group exists here but is not synced, so this is reported as
                                // RESULT_NO_ACCESS.
                                Single.error<Pair<SessionData, KeyPacket>>(
                                    NoAccessException("No key found for a lock."))
                            }
                        }
                }
            } else {
                Single.error<Pair<SessionData, KeyPacket>>(
                    NoAccessException("No key found for a lock."))
            }
        }
        .flatMap { pair ->
            val sessionData = pair.first
            // The session's lockGroupId comes from the key packet and is used by later steps for
            // sync, log saving and cache deletion.
            sessionData.keyPacket = pair.second
            sessionData.lockGroupId = pair.second.lockGroupId
            // The online check runs before opening only when onlineCheckNeeded is 1 and
            // lockSwVersion is below 771. A nonzero answer becomes a plain Exception,
            // which is reported as RESULT_CONNECTION_FAILURE.
            if (sessionData.mutualDataResponse!!.onlineCheckNeeded == 1) {
                // for these locks the key is verified online before opening
                if (sessionData.mutualDataResponse!!.lockSwVersion < 771L) {
                    // verifyOnlineState emits 0 only when the lock accepted a validation packet,
                    // so any other answer stops the opening here.
                    Single.create<Int> { verifyOnlineState(sessionData, it) }
                        .flatMap { onlineCheckAnswer ->
                            if (onlineCheckAnswer != 0) {
                                Single.error<SessionData>(Exception("Online check failed."))
                            } else {
                                Single.just(sessionData)
                            }
                        }
                } else {
                    // Versions from 771 up skip this pre-check, but finalizeLockOpening still runs
                    // the online check if the lock sends message type 135.
                    Single.just<SessionData>(sessionData)
                }
            } else {
                Single.just<SessionData>(sessionData)
            }
        }
        .flatMap { sessionData ->
            Completable.create { syncLockTasks(sessionData, it) }
                .toSingle { sessionData }
        }
        .flatMap { sessionData ->
            Completable.create { sendKeyPacket(sessionData, it) }
                .toSingleDefault(sessionData)
        }
        .flatMap { sessionData ->
            Single.create<SessionData> { finalizeLockOpening(sessionData, it) }
                .flatMap { openedSessionData ->
                    val logPacket = openedSessionData.singleLogPacket!!
                    // The log packet is empty when finalizeLockOpening never received a payload.
                    if (logPacket.isEmpty()) {
                        Single.just(openedSessionData)
                    } else {
                        // This is log type "1"; sendPacket saves types "2" and "3". sessionData
                        // here is the same object finalizeLockOpening emitted.
                        saveLogPacket(logPacket.lowercase(Locale.ROOT), sessionData.lockGroupId!!, "1")
                            .toSingleDefault(openedSessionData)
                    }
                }
        }
        .flatMap { sessionData ->
            var lockOpeningResult: IloqMobileApiResult.LockOpeningResult? = null
            // lockAnswer is either the result read from payload bytes 46 and 47 or the
            // online-check answer. For example, an online check that ends with 2 maps to
            // RESULT_LOCK_ONLINE_CHECK_FAILED_CONNECTION_FAILURE.
            when (sessionData.lockAnswer) {
                0 -> lockOpeningResult = IloqMobileApiResult.LockOpeningResult.RESULT_OPEN_OK
                1 -> lockOpeningResult =
                    IloqMobileApiResult.LockOpeningResult.RESULT_LOCK_ONLINE_CHECK_FAILED_INVALID_KEY_PACKET
                2 -> lockOpeningResult =
                    IloqMobileApiResult.LockOpeningResult.RESULT_LOCK_ONLINE_CHECK_FAILED_CONNECTION_FAILURE
                4990 -> lockOpeningResult =
                    IloqMobileApiResult.LockOpeningResult.RESULT_LOCK_TIME_RESTRICTIONS_EXCEEDED
                else -> {
                    lockOpeningResult = IloqMobileApiResult.LockOpeningResult.RESULT_OPEN_FAILED
                }
            }
            // On success the group id comes from sessionData, not from the lockGroupId field used
            // in onErrorReturn.
            Single.just(LockOpeningResultData(sessionData.lockGroupId, lockOpeningResult))
        }
        .doOnError {
            "openLock: FAILED: " + it.message
        }
        .onErrorReturn {
            // Any error not listed below, including NFC, parse and database failures thrown by the
            // blocking calls, gives RESULT_CONNECTION_FAILURE.
            var result: LockOpeningResultData? = null
            when (it) {
                is TimeChangedException -> {
                    result = LockOpeningResultData(lockGroupId, IloqMobileApiResult.LockOpeningResult.RESULT_TIME_CHANGED)
                }
                is NoKeysException -> {
                    result = LockOpeningResultData(lockGroupId, IloqMobileApiResult.LockOpeningResult.RESULT_NO_KEYS)
                }
                is NoAccessException -> {
                    result = LockOpeningResultData(lockGroupId, IloqMobileApiResult.LockOpeningResult.RESULT_NO_ACCESS)
                }
                is KeyExpiredException -> {
                    result = LockOpeningResultData(lockGroupId, IloqMobileApiResult.LockOpeningResult.RESULT_KEY_EXPIRED)
                }
                is CredentialSyncRunningException -> {
                    result = LockOpeningResultData(lockGroupId, IloqMobileApiResult.LockOpeningResult.RESULT_CREDENTIAL_SYNC_RUNNING)
                }
                is LockGroupChangedException -> {
                    result = LockOpeningResultData(lockGroupId, IloqMobileApiResult.LockOpeningResult.RESULT_LOCK_GROUP_CHANGED)
                }
                else -> {
                    result = LockOpeningResultData(lockGroupId, IloqMobileApiResult.LockOpeningResult.RESULT_CONNECTION_FAILURE)
                }
            }
            result!!
        }
    }

    /**
     * Walks the groups in order. The first matching group whose key packet loads wins, and a
     * failed database read moves on to the next matching group. Nothing is emitted once the
     * emitter is disposed. An exception thrown here is routed by Single.create to onError.
     */
    private fun findKeyForLockGroup(lockGroupIdFromReader: String, emitter: SingleEmitter<KeyPacket>) {
        var keyPacket: KeyPacket? = null
        for (lockGroup: LockGroup in lockGroups) {
            if (!lockGroup.lockGroupId?.replace("-", "")
                    .equals(lockGroupIdFromReader, ignoreCase = true)) {
                continue
            }
            try {
                keyPacket = credentialService.getKeyPacket(lockGroup.lockGroupId!!).blockingGet()
                // Side effect on the shared field, so later error results carry this group.
                lockGroupId = keyPacket.lockGroupId
            } catch (e: Exception) {
                "Failed to fetch key packet from DB: " + e
                continue
            }
            break
        }
        if (keyPacket != null) {
            // Expired keys give RESULT_KEY_EXPIRED. A null packetData or timestamp throws, and the
            // error ends as RESULT_CONNECTION_FAILURE.
            if (MutualDataRequest.isExpired(keyPacket.packetData!!, keyPacket.timestamp!!)) {
                if (!emitter.isDisposed) {
                    emitter.onError(KeyExpiredException("Key is expired, refresh keys!"))
                    return
                }
            } else if (!emitter.isDisposed) {
                emitter.onSuccess(keyPacket)
                return
            }
        } else if (!emitter.isDisposed) {
            emitter.onError(NoAccessException("No key found for lock group id: " + lockGroupIdFromReader))
        }
    }

    /**
     * Chooses the lock task: the cached packet data when the key is younger than a day, otherwise
     * data fetched from the server. It then drops block lists the lock already has and sends
     * everything through sendLockTasks before completing.
     */
    private fun syncLockTasks(sessionData: SessionData, emitter: CompletableEmitter) {
        val serialNumber = sessionData.lockInfo!!.serialNumber.toString()
        var lock: CachedPrgPacket? = null
        try {
            // Exceptions are swallowed. A missing record means no lock task, lockFound false and
            // no log read.
            lock = credentialService.getCachedPrgPacket(serialNumber, sessionData.lockGroupId!!)
                .blockingGet()
        } catch (e: Exception) {
        }
        var lockTask: String
        val lockFound: Boolean
        val readLogs: Boolean
        if (lock != null) {
            val lockFlags = lock.requestTypeMask!!
            // Double.MIN_VALUE is the smallest positive double, so a non-numeric timestamp leaves
            // keyTimestamp near zero. The age then comes out far above a day and forces the server
            // fetch.
            var keyTimestamp = Double.MIN_VALUE
            try {
                keyTimestamp = sessionData.keyPacket!!.timestamp!!.toDouble()
            } catch (e: NumberFormatException) {
            }
            // key timestamps count seconds from 2007-01-01 UTC; for keys younger than a day the stored lock task is used
            if (System.currentTimeMillis() / 1000L - 1167609600L - keyTimestamp < 86400.0) {
                lockTask = lock.cachedPacketData!!
            } else {
                var credentialSession: CredentialSyncSessionData? = null
                try {
                    // A failure here leaves credentialSession null, and lockTask becomes empty.
                    credentialSession = credentialService.createSession(sessionData.lockGroupId!!,
                        pushNotificationData).blockingGet()
                } catch (e: Exception) {
                    "create session failed." + e.message
                }
                if (credentialSession != null) {
                    val serialNumbers = ArrayList<String>()
                    serialNumbers.add(sessionData.lockInfo!!.serialNumber.toString())
                    val request = GetLockProgrammingPacketsRequest(serialNumbers)
                    lockTask = ""
                    try {
                        val response = credentialService.getLockProgrammingPackets(credentialSession.baseUrl,
                            credentialSession.sessionId, request).blockingGet()
                        if (response != null) {
                            // The last entry whose serial matches wins. With none, lockTask stays
                            // empty.
                            for (cachedLockTask in response.cachedLockTaskList) {
                                if (serialNumber == cachedLockTask.lockSerialNumber) {
                                    lockTask = cachedLockTask.packetData
                                }
                            }
                            // The session is handed back through killSession only after
                            // a non-null response. A failed request skips this call.
                            credentialService.killSession(credentialSession.sessionId,
                                credentialSession.baseUrl).blockingAwait()
                        }
                    } catch (e: Exception) {
                        "Get lock programming packets failed." + e.message
                    }
                } else {
                    lockTask = ""
                }
            }
            lockFound = true
            // Bit value 2 of requestTypeMask turns on the log read.
            readLogs = (lockFlags and 2) != 0
        } else {
            lockTask = ""
            lockFound = false
            readLogs = false
        }
        // This call is not wrapped in a try. A failure propagates out of Completable.create and
        // ends the chain as RESULT_CONNECTION_FAILURE.
        val lockPackets = credentialService.getLockGroupProgrammingPackets(sessionData.lockGroupId!!).blockingGet()
        val lockTaskData = LockProtocol.readBlackListData(lockPackets)
        var fullBlockList = lockTaskData.fullBlockList
        val blockListVersion = lockTaskData.fullBlockListVersion
        var blockListIncrement = lockTaskData.blockListIncrement
        val blockListSubVersion = lockTaskData.blockListIncrementVersionTo
        val incrementVersion = lockTaskData.blockListIncrementVersionFrom
        val blockListId = lockTaskData.blockListZoneId
        val logPacketRead = lockTaskData.logPacketRead
        // block lists the lock already has are not sent again
        if (sessionData.lockInfo!!.iLoqPacketType == 0) {
            // The full version takes the high 16 bits and the sub version the low bits: version 5
            // with sub version 3 gives 327683. A lock reporting 327683 or more gets neither list.
            if (sessionData.mutualDataResponse!!.blockListVersion.toLong() >= (blockListVersion shl 16 or blockListSubVersion)) {
                fullBlockList = ""
                blockListIncrement = ""
            }
        } else if (sessionData.lockInfo!!.iLoqPacketType == 1) {
            // Lists are sent only when the lock's zone matches. If the lock's version is older,
            // the full list is kept, and the increment is kept only when its from-version equals
            // the full version. With a lock at 3 and a full list at 5, an increment from 5 is sent
            // and an increment from 4 is dropped. Other packet types keep both lists unchanged.
            if (sessionData.mutualDataResponse!!.phoneKeyZone == blockListId) {
                if (sessionData.mutualDataResponse!!.blockListVersion < blockListVersion) {
                    if (incrementVersion != blockListVersion) {
                        blockListIncrement = ""
                    }
                } else {
                    fullBlockList = ""
                    blockListIncrement = ""
                }
            } else {
                fullBlockList = ""
                blockListIncrement = ""
            }
        }
        // This call blocks until every packet has been exchanged, so the completion below comes
        // after all lock tasks.
        sendLockTasks(sessionData, fullBlockList, blockListIncrement, lockTask, logPacketRead, lockFound, readLogs)
        if (!emitter.isDisposed) {
            emitter.onComplete()
        }
    }

    /**
     * Sends the full block list, then the increment, then the lock task, then the log read, in
     * that order. Each send waits in sendPacket for the lock's end message before the next one
     * starts. Empty strings are skipped.
     */
    private fun sendLockTasks(
        sessionData: SessionData,
        fullBlockList: String, blockListIncrement: String,
        lockTask: String, logPacketRead: String, lockFound: Boolean,
        readLogs: Boolean) {
        if (fullBlockList.isNotEmpty()) {
            val bytesToSend = HexUtils.hexToBytes(fullBlockList)
            val completable = Completable.create { sendPacket(
                bytesToSend, sessionData, lockFound, it) }
            completable.blockingAwait()
        }
        if (blockListIncrement.isNotEmpty()) {
            val bytesToSend = HexUtils.hexToBytes(blockListIncrement)
            val completable = Completable.create { sendPacket(
                bytesToSend, sessionData, lockFound, it) }
            completable.blockingAwait()
        }
        if (lockTask.isNotEmpty()) {
            val bytesToSend = HexUtils.hexToBytes(lockTask)
            val completable = Completable.create { sendPacket(
                bytesToSend, sessionData, lockFound, it) }
            completable.blockingAwait()
        }
        // The log read is sent only for a known lock whose flags request it, and only when the
        // packet is non-empty.
        if (readLogs) {
            if (logPacketRead.isNotEmpty()) {
                val bytesToSend = HexUtils.hexToBytes(logPacketRead)
                val completable = Completable.create { sendPacket(
                    bytesToSend, sessionData, lockFound, it) }
                completable.blockingAwait()
            }
        }
    }

    /**
     * Packets of 10 bytes or fewer are skipped and complete at once. Otherwise the packet is
     * framed with the session's authKey and sent. Responses are then read until a type-130 message
     * with a payload arrives, or until readData throws, which propagates through blockingGet.
     * Short responses or responses without a payload are read past.
     */
    private fun sendPacket(bytesToSend: ByteArray, sessionData: SessionData, lockFound: Boolean,
        emitter: CompletableEmitter) {
        if (bytesToSend.size > 10) {
            val message = LockProtocol.frame(bytesToSend, (-126).toByte(),
                sessionData.mutualDataRequest!!.authKey)
            lockCommunications.sendData(message).blockingAwait()
            var done = false
            while (!done) {
                val response = lockCommunications.readData().blockingGet()
                var messageType = -1
                var payload: ByteArray? = null
                if (response.size >= 3) {
                    // The type byte at index 2 is read unsigned, so a byte of -126 gives 130.
                    messageType = response[2].toInt() and 0xff
                    payload = LockProtocol.payload(response)
                }
                if (payload != null) {
                    val singleLogPacket = HexUtils.bytesToHex(payload)
                    // 44 carries an intermediate log packet, 130 ends the exchange
                    when (messageType) {
                        130 -> {
                            done = true
                            // More than 5 hex characters means a payload of at least 3 bytes;
                            // shorter payloads are not saved.
                            if (singleLogPacket.length > 5) {
                                saveLogPacket(singleLogPacket, sessionData.lockGroupId!!, "2").blockingAwait()
                                if (lockFound) {
                                    // After a final log packet from a known lock, the per-lock
                                    // record is deleted by serial number and group.
                                    credentialService.deleteCachedPrgPacket(sessionData.lockInfo!!.serialNumber.toString(),
                                        sessionData.lockGroupId!!).blockingAwait()
                                }
                            }
                        }
                        44 -> {
                            if (singleLogPacket.length > 5) {
                                saveLogPacket(singleLogPacket, sessionData.lockGroupId!!, "3").blockingAwait()
                            }
                        }
                    }
                }
            }
        }
        if (!emitter.isDisposed) {
            emitter.onComplete()
        }
    }

    /**
     * Only sends the framed key message. The lock's replies are read afterwards by
     * finalizeLockOpening.
     */
    private fun sendKeyPacket(sessionData: SessionData, emitter: CompletableEmitter) {
        val keyPacket = sessionData.keyPacket!!
        val keyMessage = LockProtocol.buildKeyMessage(
            LockProtocol.keyPacketBytes(keyPacket.packetData!!), sessionData)
        val completeMessage = LockProtocol.frame(keyMessage, (-122).toByte(),
            sessionData.mutualDataRequest!!.authKey)
        lockCommunications.sendData(completeMessage).blockingAwait()
        if (!emitter.isDisposed) {
            emitter.onComplete()
        }
    }

    /**
     * Reads lock messages until a type-133 message with a payload arrives, or until the online
     * check fails or a message has no payload. The last payload's result and hex become lockAnswer
     * and singleLogPacket. If no payload was read, lockAnswer takes the online-check answer and
     * singleLogPacket stays empty.
     */
    private fun finalizeLockOpening(sessionData: SessionData, emitter: SingleEmitter<SessionData>) {
        var logPacket = ""
        var done = false
        var openResult = -1
        var onlineCheckAnswer = 0
        while (!done) {
            val response = lockCommunications.readData().blockingGet()
            var messageType: Int
            var payload: ByteArray?
            if (response.size >= 3) {
                messageType = response[2].toInt() and 0xff
                payload = LockProtocol.payload(response)
            } else {
                payload = null
                messageType = -1
            }
            // 135: the lock asks for an online check of the key
            if (messageType == 135) {
                // This blocks on both the server and the lock.
                onlineCheckAnswer = Single.create<Int> { verifyOnlineState(sessionData, it) }.blockingGet()
                if (onlineCheckAnswer == 0) {
                    // When the check succeeds, the next message replaces the 135 one. If that
                    // message is shorter than 3 bytes, the type and payload of the 135 message are
                    // kept.
                    val nextResponse = lockCommunications.readData().blockingGet()
                    if (nextResponse.size >= 3) {
                        messageType = nextResponse[2].toInt() and 0xff
                        payload = LockProtocol.payload(nextResponse)
                    }
                }
            }
            if (onlineCheckAnswer == 0 && payload != null) {
                if (payload.size < 48) {
                    if (!emitter.isDisposed) {
                        emitter.onError(Exception("Invalid lock response."))
                    }
                    return
                }
                // For example, payload[46] = 0x13 and payload[47] = 0x7E give 0x137E = 4990, which
                // open() maps to RESULT_LOCK_TIME_RESTRICTIONS_EXCEEDED.
                openResult = (payload[47].toInt() and 0xff) or (payload[46].toInt() shl 8)
                // The copy holds the same bytes as payload.
                val dataRxBytes = ByteArray(payload.size)
                for (i in payload.indices) {
                    dataRxBytes[i] = payload[i]
                }
                logPacket = HexUtils.bytesToHex(dataRxBytes)
                // 133 is the last message of the opening
                if (messageType == 133) {
                    done = true
                }
                // Messages other than 133 keep the loop reading, and each one overwrites
                // openResult and logPacket.
                continue
            }
            // Reached when the online check failed or the message had no payload.
            openResult = onlineCheckAnswer
            done = true
        }
        sessionData.lockAnswer = openResult
        sessionData.singleLogPacket = logPacket
        if (!emitter.isDisposed) {
            emitter.onSuccess(sessionData)
        }
    }

    /**
     * Emits 0 when the lock accepts a validation packet. It emits 1 when there is no valid packet
     * or the lock rejects it, and 2 when creating the session or validating the key throws.
     */
    private fun verifyOnlineState(sessionData: SessionData, emitter: SingleEmitter<Int>) {
        val lnKeyId = sessionData.keyPacket!!.lnKeyId
        var validAnswer = 1
        var validationPacket: String? = null
        // The try yields 1 unless an exception occurs, and then it yields 2.
        var onlineCheckAnswer = try {
            val credentialSession = credentialService.createSession(sessionData.lockGroupId!!,
                pushNotificationData).blockingGet()
            if (credentialSession != null) {
                // onErrorResumeNext kills the session before rethrowing, so a failed validation
                // also releases it. The catch below then yields 2.
                val response = credentialService.validateKeyProgrammingPacket(lnKeyId!!, credentialSession.baseUrl,
                    credentialSession.sessionId).onErrorResumeNext { e -> credentialService.killSession(
                        credentialSession.sessionId, credentialSession.baseUrl).andThen(Single.error(e)) }.blockingGet()
                if (response != null && response.valid) {
                    validationPacket = response.packetData
                }
                // The session is handed back whether or not a validation packet was returned, and
                // when the validation request fails.
                credentialService.killSession(credentialSession.sessionId,
                    credentialSession.baseUrl).blockingAwait()
            }
            // The value is 1 even when a validation packet arrived; it changes only after the lock
            // answers below.
            1
        } catch (e: Exception) {
            "Online check failed." + e.message
            2
        }
        if (validationPacket != null) {
            val packetBytes = HexUtils.hexToBytes(validationPacket)
            val message = LockProtocol.frame(packetBytes, (-121).toByte(),
                sessionData.mutualDataRequest!!.authKey)
            lockCommunications.sendData(message).blockingAwait()
            val response = lockCommunications.readData().blockingGet()
            // With a response of at least 2 bytes but a null payload, the answer stays 1.
            if (response.size >= 2) {
                val payload = LockProtocol.payload(response)
                if (payload != null) {
                    // a zero status from the lock accepts the validation packet
                    if (payload.size > 14 && (payload[13].toInt() shl 8 or (payload[14].toInt() and 0xff)) == 0) {
                        validAnswer = 0
                    }
                    onlineCheckAnswer = validAnswer
                }
            } else {
                // validAnswer is still 1 here, so the answer stays 1.
                onlineCheckAnswer = validAnswer
            }
        }
        if (!emitter.isDisposed) {
            emitter.onSuccess(onlineCheckAnswer)
        }
    }

    /**
     * Queues the packet with the current Unix time in seconds as a string. The log type is "1" for
     * the final opening log, "2" for the end of an exchange and "3" for an intermediate packet.
     */
    private fun saveLogPacket(logPacket: String, groupId: String, logType: String): Completable {
        return credentialService.ackToServer(AckToServer(
            (System.currentTimeMillis() / 1000L).toString(), logType, 0, logPacket.lowercase(Locale.ROOT), groupId))
    }
}
