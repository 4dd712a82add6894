/*
 * Exposes credential operations for lock groups as RxJava streams, mostly handing work to
 * CredentialRepository. The sync, validate and log methods first load a stored LockGroup, pair it
 * with a session key from AuthService, and build a CreateSessionRequest before calling the
 * repository. The multi-group methods turn each group into its own Single, gather those Singles
 * into a list, and merge them into one list of results. syncAllCredentials and syncKey also update
 * the shared syncState field. The remaining methods forward storage calls, and isTimeValid
 * compares the device clock against a value saved in SharedPreferences.
 */
package com.evraren.mobile.sdk.data.credentials.credential

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.evraren.mobile.sdk.b.MutualDataRequest
import com.evraren.mobile.sdk.b.NetworkUtils
import com.evraren.mobile.sdk.data.IloqMobileApiResult
import com.evraren.mobile.sdk.data.PushNotificationData
import com.evraren.mobile.sdk.data.credentials.credential.a.NetworkNotAvailableException
import com.evraren.mobile.sdk.data.credentials.credential.CredentialSyncSessionData as SessionData
import com.evraren.mobile.sdk.data.database.entity.AckToServer
import com.evraren.mobile.sdk.data.database.entity.AdminMessage
import com.evraren.mobile.sdk.data.database.entity.LockGroupProgrammingPacket
import com.evraren.mobile.sdk.data.database.entity.KeyPacket as KeyEntity
import com.evraren.mobile.sdk.data.database.entity.LockGroup
import com.evraren.mobile.sdk.data.database.entity.CachedPrgPacket
import com.evraren.mobile.sdk.data.d.AuthService
import com.evraren.mobile.sdk.data.network.request.credential.CreateSessionRequest
import com.evraren.mobile.sdk.data.network.request.credential.GetLockProgrammingPacketsRequest
import com.evraren.mobile.sdk.data.network.request.credential.PushNotificationParams
import com.evraren.mobile.sdk.data.network.response.credential.CachedLockTasksResponse
import com.evraren.mobile.sdk.data.network.response.credential.IsKeyProgrammingPacketValidResponse
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import kotlin.Pair
import kotlin.math.abs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Holds no cache of lock groups; every call goes back to the repository, so results reflect
 * storage at subscription time.
 */
class CredentialService internal constructor(
    private val context: Context,
    private val credentialRepository: CredentialRepository,
    private val authService: AuthService
) {

    /**
     * Set to ongoing when syncAllCredentials or syncKey starts building its stream, and set back
     * to idling when that stream completes or errors. The offline early return leaves it
     * unchanged.
     */
    private var syncState = SyncState.CREDENTIAL_SYNC_IDLING

    private val preferences: SharedPreferences =
        context.getSharedPreferences("iloqSettings", Context.MODE_PRIVATE)
    /**
     * imei and iccid are read once, when the service is built, so later writes to these
     * preferences are not seen by this instance. An absent key gives the empty-string default
     * rather than null.
     */
    private val imei = preferences.getString("imei", "")
    private val iccid = preferences.getString("iccid", "")

    /**
     * Returns one list with a SyncKeyResult per stored lock group. If there are no groups, the
     * merge has no sources and a single empty list is emitted. An error from any group's sync, or
     * a null required field, fails the whole stream.
     */
    fun syncAllCredentials(pushNotificationData: PushNotificationData): Observable<List<IloqMobileApiResult.SyncKeyResult>> {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return Observable.error(
                NetworkNotAvailableException(
                    "NetworkNotAvailable"
                )
            )
        }

        // Set only after the network check passes.
        syncState = SyncState.CREDENTIAL_SYNC_ONGOING

        return credentialRepository.getAllLockGroups().toObservable()
            .flatMap {
                // The map only builds one Single per group, and getSessionKey is called while that
                // list is built. toList gathers the Singles so that Single.merge can subscribe to
                // all of them. Its output follows completion order, not the order of the groups.
                Observable.fromIterable(it)
                    .map { lockGroupEntity ->
                        Single.just(lockGroupEntity)
                            .zipWith(authService.getSessionKey(lockGroupEntity.authorizerUrl!!,
                                lockGroupEntity.lockGroupId!!)) { lockGroup, sessionKey ->
                                Pair(lockGroup, sessionKey)
                            }
                            .flatMap { pair ->
                                val lockGroupEntity = pair.first
                                // The request is built here, at the group's turn, so each group
                                // gets its own UTC timestamp from createSessionRequest.
                                credentialRepository.syncKey(
                                    lockGroupEntity.mepinUrl!!,
                                    pair.second,
                                    createSessionRequest(lockGroupEntity, pushNotificationData),
                                    lockGroupEntity.authorizerUrl!!
                                )
                            }
                    }
                    .toList().toObservable()
            }
            .flatMap { result -> Single.merge(result).toList().toObservable() }
            .doOnComplete { syncState = SyncState.CREDENTIAL_SYNC_IDLING }
            .doOnError { syncState = SyncState.CREDENTIAL_SYNC_IDLING }
    }

    /**
     * Runs the same pipeline as one element of syncAllCredentials, but for the single group found
     * by lockGroupId. An error from getLockGroup skips the session-key lookup and resets syncState
     * through doOnError.
     */
    fun syncKey(
        lockGroupId: String,
        pushNotificationData: PushNotificationData
    ): Single<IloqMobileApiResult.SyncKeyResult> {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return Single.error(
                NetworkNotAvailableException(
                    "NetworkNotAvailable"
                )
            )
        }

        syncState = SyncState.CREDENTIAL_SYNC_ONGOING

        // A single-group sync shares syncState with syncAllCredentials, and it is reset on success or error.
        return credentialRepository.getLockGroup(lockGroupId)
        .flatMap { entity ->
            Single.just(entity)
                .zipWith(authService.getSessionKey(entity.authorizerUrl!!, entity.lockGroupId!!)) { lockGroup, sessionKey ->
                    Pair(lockGroup, sessionKey)
                }
        }
        .flatMap { pair ->
            val lockGroupEntity = pair.first
            credentialRepository.syncKey(
                lockGroupEntity.mepinUrl!!,
                pair.second,
                createSessionRequest(lockGroupEntity, pushNotificationData),
                lockGroupEntity.authorizerUrl!!
            )
        }
        .doOnSuccess { syncState = SyncState.CREDENTIAL_SYNC_IDLING }
        .doOnError { syncState = SyncState.CREDENTIAL_SYNC_IDLING }
    }

    /**
     * Validates the keys in all lock groups.
     * @param pushNotificationData contains notification token and sender type
     * @return a list of key validation results
     */
    fun validateKeys(
        pushNotificationData: PushNotificationData
    ): Observable<List<IloqMobileApiResult.ValidateKeyResult>> {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return Observable.error(
                NetworkNotAvailableException(
                    "NetworkNotAvailable"
                )
            )
        }

        // This does the same per-group fan-out as syncAllCredentials but leaves syncState untouched. Results
        // also arrive in completion order.
        return credentialRepository.getAllLockGroups().toObservable()
            .flatMap {
                // Here pair.first and the captured lockGroupEntity are the same object, so either
                // one can feed createSessionRequest.
                Observable.fromIterable(it)
                    .map { lockGroupEntity ->
                        Single.just(lockGroupEntity)
                            .zipWith(
                                authService.getSessionKey(
                                    lockGroupEntity.authorizerUrl!!,
                                    lockGroupEntity.lockGroupId!!
                                )
                            ) { lockGroup, sessionKey -> Pair(lockGroup, sessionKey) }
                            .flatMap { pair ->
                                credentialRepository.validateKey(
                                    pair.first.mepinUrl!!,
                                    pair.second,
                                    createSessionRequest(lockGroupEntity, pushNotificationData),
                                    pair.first.authorizerUrl!!
                                )
                            }
                    }
                    .toList().toObservable()
            }
            .flatMap { result -> Single.merge(result).toList().toObservable() }
    }

    /**
     * Opens a session, sends the stored acks, then ends the session and returns the ack result.
     * The steps run strictly in that order because each flatMap waits for the previous value. An
     * error at any step ends the chain, and later steps, including killSession, do not run. This
     * method does not check the network first.
     */
    fun syncLogs(lockGroupId: String, pushNotificationData: PushNotificationData): Single<Boolean>
    {
        // The zip keeps the group next to its session key, because startSession needs both the
        // mepinUrl and authorizerUrl from the group.
        return credentialRepository.getLockGroup(lockGroupId)
        .flatMap { lockGroup ->
            Single.just(lockGroup)
                .zipWith(
                    authService.getSessionKey(
                        lockGroup.authorizerUrl!!,
                        lockGroup.lockGroupId!!
                    )
                ) { lockGroup, sessionKey -> Pair(lockGroup, sessionKey) }
        }
        .flatMap { pair ->
            credentialRepository.startSession(
                pair.first.mepinUrl!!,
                pair.second,
                createSessionRequest(pair.first, pushNotificationData),
                pair.first.authorizerUrl!!
            )
        }
        .flatMap { domain ->
            Single.just(domain)
                .zipWith(credentialRepository.sendAcksToServer(domain)) { domain, checkResult -> Pair(domain, checkResult) }
        }
        .flatMap { pair ->
            credentialRepository.killSession(
                pair.first.sessionId,
                pair.first.baseUrl
            )
                .toSingleDefault(pair.second)
        }
    }

    /**
     * Returns the open session's data and leaves the session open. killSession with that data's
     * sessionId and baseUrl ends it, as syncLogs does.
     */
    fun createSession(
        lockGroupId: String,
        pushNotificationData: PushNotificationData
    ) : Single<SessionData> {
        return credentialRepository.getLockGroup(lockGroupId)
        .flatMap { entity ->
            Single.just(entity)
                .zipWith(authService.getSessionKey(entity.authorizerUrl!!, entity.lockGroupId!!)) { lockGroup, sessionKey ->
                    Pair(lockGroup, sessionKey)
                }
        }
        .flatMap { pair ->
            val lockGroupEntity = pair.first
            credentialRepository.startSession(
                lockGroupEntity.mepinUrl!!,
                pair.second,
                createSessionRequest(lockGroupEntity, pushNotificationData),
                pair.first.authorizerUrl!!
            )
        }
    }

    /**
     * Forwards to the repository. The url is the session's base URL, as syncLogs passes it.
     */
    fun killSession(sessionId: String, url: String): Completable {
        return credentialRepository.killSession(sessionId, url)
    }
    /**
     * Internal pass-through. Needs a sessionId from an already opened session, for example one
     * from createSession.
     */
    internal fun validateKeyProgrammingPacket(lnKeyId: String, url: String, sessionId: String): Single<IsKeyProgrammingPacketValidResponse> {
        return credentialRepository.isKeyProgrammingPacketValid(
            lnKeyId,
            url,
            sessionId
        )
    }

    /**
     * Internal pass-through that uses the same session pairing as validateKeyProgrammingPacket.
     */
    internal fun getLockProgrammingPackets(url: String, sessionId: String, getLockProgrammingPacketsRequest: GetLockProgrammingPacketsRequest): Single<CachedLockTasksResponse> {
        return credentialRepository.getLockProgrammingPackets(
            url,
            sessionId, getLockProgrammingPacketsRequest
        )
    }

    /**
     * Emits one KeyExpiryResult per stored key packet, computed locally without network calls. No
     * key packets give a single empty list.
     */
    fun getKeyExpiryTimes(): Observable<List<IloqMobileApiResult.KeyExpiryResult>> {
        return credentialRepository.getAllKeyPackets().toObservable()
            .flatMap {
                // Each Single.just is already resolved, so merge yields the results in the same
                // order as getAllKeyPackets.
                Observable.fromIterable(it)
                    .map { keyPacket ->
                        val keyId = keyPacket.lnKeyId!!
                        // remainingTime gets the whole packet, and its result is passed into
                        // KeyExpiryResult unchanged. A null lnKeyId on any packet throws inside
                        // map and fails the stream.
                        val expiry = MutualDataRequest.remainingTime(keyPacket)
                        Single.just(IloqMobileApiResult.KeyExpiryResult(keyId, expiry))
                    }
                    .toList().toObservable()
            }
            .flatMap { result -> Single.merge(result).toList().toObservable() }
    }

    /**
     * Deletes every group's key packet and the group itself, each through its own Completable. One
     * failed delete fails the combined list, although deletions that already finished stay done.
     */
    fun removeAllKeysAndLockGroups(): Observable<List<LockGroup>> {
        return credentialRepository.getAllLockGroups().toObservable()
            .flatMap {
                // Each element is the lock group, emitted once its key packet and the group are
                // deleted. The list order follows completion order.
                Observable.fromIterable(it)
                    .map { lockGroupEntity ->
                        credentialRepository.deleteKeyPacketAndLockGroup(lockGroupEntity.lockGroupId!!)
                            .toSingleDefault(lockGroupEntity)
                    }
                    .toList().toObservable()
            }
            .flatMap { it2 ->
                Single.merge(it2).toList().toObservable()
            }
    }

    /**
     * Reads stored data only. Whether an absent packet errors or completes is decided by the
     * repository.
     */
    fun getKeyPacket(lockGroupId: String) : Single<KeyEntity> {
        return credentialRepository.getKeyPacket(lockGroupId)
    }

    fun getCachedPrgPacket(serialNumber: String, lockGroupId: String) : Single<CachedPrgPacket> {
        return credentialRepository.getCachedPrgPacket(serialNumber, lockGroupId)
    }

    /**
     * Removes the cached packet matched by both serial number and lock group id.
     */
    fun deleteCachedPrgPacket(serialNumber: String, lockGroupId: String) : Completable {
       return credentialRepository.deleteCachedPrgPacket(serialNumber, lockGroupId)
    }

    /**
     * Stores the ack so that a later syncLogs call can send it through sendAcksToServer.
     */
    fun ackToServer(ackToServer: AckToServer) : Completable {
        return credentialRepository.setAckToServer(ackToServer)
    }

    /**
     * Pass-through that reads the stored programming packets for one lock group.
     */
    fun getLockGroupProgrammingPackets(lockGroupId: String) : Single<List<LockGroupProgrammingPacket>> {
        return credentialRepository.getLockGroupProgrammingPackets(lockGroupId)
    }
    fun getLockGroup(lockGroupId: String) : Single<LockGroup> {
        return credentialRepository.getLockGroup(lockGroupId)
    }


    /**
     * This is the same list that the multi-group methods above fan out over.
     */
    fun getAllLockGroups() : Single<List<LockGroup>> {
        return credentialRepository.getAllLockGroups()
    }

    fun addAdminMessage(adminMessage: AdminMessage) : Completable {
        return credentialRepository.saveAdminMessage(adminMessage)
    }

    fun getAllAdminMessages() : Single<List<AdminMessage>> {
        return credentialRepository.getAllMessages()
    }

    fun deleteAllAdminMessages() : Completable {
        return credentialRepository.deleteAllMessages()
    }

    /**
     * The answer comes from the repository's hasLockGroupCount for this id.
     */
    fun isLockGroupSynced(lockGroupId: String) : Single<Boolean> {
        return credentialRepository.hasLockGroupCount(lockGroupId)
    }

    /**
     * Pass-through. The repository decides what timestamp value is written.
     */
    fun updateLockGroupTimestamp(lockGroupId: String) : Completable {
        return  credentialRepository.updateLockGroupTimestamp(lockGroupId)
    }

    /**
     * Subtracting elapsedRealtime from currentTimeMillis gives the wall-clock instant of the last
     * boot, which stays stable unless the user changes the clock. For example, 1,000,000,000 minus
     * 400,000 gives 999,600,000. With a stored timeDiff of 999,700,000 the gap is 100,000 ms, so
     * the result is true. A missing timeDiff reads as 0, which gives false for any boot instant
     * more than five minutes after the epoch.
     */
    fun isTimeValid(): Boolean {
        val phoneTimeDiff = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        val serverTimeDiff = preferences.getLong("timeDiff", 0)
        // The limit is inclusive: a gap of exactly 300,000 ms still counts as valid.
        return abs(phoneTimeDiff - serverTimeDiff) <= (5 * 60 * 1_000) // 5min in millis
    }

    /**
     * Builds the payload that startSession, syncKey and validateKey receive. A null code,
     * lockGroupId, fnKeyId, imei or iccid throws a NullPointerException. Inside a stream, that
     * error reaches the subscriber.
     */
    private fun createSessionRequest(
        lockGroupEntity: LockGroup,
        pushNotificationData: PushNotificationData
    ): CreateSessionRequest {
        // A new formatter is made on every call, so concurrent merged streams never share one
        // SimpleDateFormat instance. The pattern has no milliseconds or zone suffix, so epoch 0
        // formats as 1970-01-01T00:00:00.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        // Without this line, the timestamp would use the device's default zone while looking
        // identical in form.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return CreateSessionRequest(
            lockGroupEntity.code!!,
            lockGroupEntity.lockGroupId!!,
            lockGroupEntity.fnKeyId!!,
            imei!!,
            iccid!!,
            format.format(Date()),
            PushNotificationParams(
                pushNotificationData.senderType,
                pushNotificationData.pushNotificationToken
            ),
            "1.59.0"
        )
    }
}
